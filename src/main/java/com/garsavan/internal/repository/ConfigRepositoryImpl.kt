package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.RequestPolicy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.ApplovinMediationSettings
import com.garsavan.internal.backend.model.ConfigDeviceInfo
import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * ConfigRepository implementation using Kotlin Coroutines.
 *
 * @param configApiClient API client for Init and FetchStrategy calls
 * @param cacheManager Cache manager for offline fallback
 * @param mediationType Mediation type (MAX or LevelPlay) - determines which mediation settings to extract
 * @param userId SDK user ID
 * @param version SDK version
 * @param unitySdkVersion Optional Unity version passed from Unity wrapper
 * @param timeZone Device timezone
 * @param locale Device locale
 * @param timeProvider Time provider for the cache refresh cooldown
 * @param deviceInfoProvider Device info provider for country code
 * @param isNetworkAvailable Function to check network availability
 * @param uniqueIdGenerator Callback to generate uniqueId. Default creates UniqueIdGenerator.
 *   This ensures UniqueIdGenerator is only created when needed.
 * @param remoteDebugLog Debug log used to signal init fallback events
 */
internal class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val cacheManager: ConfigCache,
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val userId: String,
    private val version: String,
    private val unitySdkVersion: String? = null,
    private val timeZone: TimeZone,
    private val locale: Locale,
    private val timeProvider: TimeProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val isNetworkAvailable: () -> Boolean = { true },
    private val uniqueIdGenerator: () -> String = { UniqueIdGenerator().invoke() },
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop }
) : ConfigRepository {

    companion object {
        private const val TAG = "ConfigRepository"
    }

    // Counts every [strategy] transition; bumped by [seedStrategy].
    private val _strategyUpdates = MutableStateFlow(0)
    override val strategyUpdates: StateFlow<Int> = _strategyUpdates

    /**
     * Init from the most recent live (non-cache) successful Init response,
     * regardless of trial/holdout. Reused by [refreshCache] instead of fetching Init again.
     */
    @Volatile private var successfulInitResponse: ConfigInitResponse? = null
    @Volatile private var lastCachedInit: ConfigInitResponse? = null

    @Volatile private var _strategy: Strategy? = null
    override val strategy: Strategy?
        get() = _strategy

    private var _mediationSettings: MediationSettings? = null
    override val mediationSettings: MediationSettings?
        get() = _mediationSettings

    private var _registeredAdUnits: AdUnitsRegistered? = null
    override val registeredAdUnits: AdUnitsRegistered?
        get() = _registeredAdUnits

    @Volatile private var lastStrategyFetchTime: Long? = null

    private val refreshInProgress = AtomicBoolean(false)

    // Set once the first-init fallback rescue has been reported.
    private var rescueCacheSignalled = false

    // Starts true, so isHoldout reports holdout until an Init response is applied.
    private var holdout: Boolean = true

    // null until init() completes; FRESH/CACHE set by applyInitResponse,
    // FORCE_HOLDOUT when neither the API nor the cache is available.
    private var _initOutcome: InitOutcome? = null
    override val initOutcome: InitOutcome?
        get() = _initOutcome

    // Lazy, so the generator runs at most once and only if a request id is needed without a seeded
    // strategy.
    private val sessionRequestId: String by lazy { uniqueIdGenerator() }

    override val isHoldout: Boolean get() = holdout

    // Falls back to the session-wide id when no strategy is seeded.
    override val requestId: String get() = _strategy?.requestId ?: sessionRequestId

    override suspend fun init(): ConfigInitResult {
        GarsavanLogger.info(TAG, "Initializing...")
        var apiReturned = false
        // The 5000 ms bound covers only the live call. A null result here means either a timeout
        // or a failed/offline call, and apiReturned tells the two apart.
        val apiResponse = withTimeoutOrNull(ConfigRepository.FIRST_INIT_TIMEOUT_MS) {
            val response = fetchInitOnce(ConfigApiClient.FAST_POLICY)
            apiReturned = true
            response
        }
        // didTimeout is true only when the block never finished. A fast offline or error null
        // leaves apiReturned true, so that case is not reported as a timeout.
        val didTimeout = apiResponse == null && !apiReturned
        if (didTimeout) {
            GarsavanLogger.warn(TAG, "Init API timed out after 5000ms")
        }
        if (apiResponse == null) {
            GarsavanLogger.warn(TAG, "Init API unavailable, trying cache")

            val cached = cacheManager.get()

            if (cached == null) {
                // No valid cache: force HOLDOUT.
                GarsavanLogger.warn(TAG, "No valid cache, forcing HOLDOUT")
                remoteDebugLog().error(
                    code = "config_init_forced_holdout",
                    message = "Config Init API failed and no valid cache; forcing HOLDOUT",
                    attributes = mapOf("didTimeout" to didTimeout, "online" to isNetworkAvailable())
                )
                holdout = true
                _initOutcome = InitOutcome.FORCE_HOLDOUT
                return ConfigInitResult(
                    initResponse = InitResponse.Holdout(
                        usedCachedData = false,
                        cacheTimestamp = null
                    ),
                    usedCachedData = false,
                    cacheTimestamp = null,
                    mediationSettings = null,
                    registeredAdUnits = null,
                    isForcedHoldout = true,
                    didTimeout = didTimeout,
                    recoveredStrategyFromCache = false
                )
            }

            GarsavanLogger.info(TAG, "Using cached Init response (timestamp: ${cached.timestamp})")

            val cachedResult = applyInitResponse(
                cached.initResponse,
                usedCachedData = true,
                cacheTimestamp = cached.timestamp,
                didTimeout = didTimeout
            )
            // recoveredStrategyFromCache reports whether a cached trial Strategy was seeded on top of the cached
            // Init.
            return cachedResult.copy(recoveredStrategyFromCache = seedTrialStrategyFromCache(cached))
        }

        // Apply the live response (usedCachedData = false)
        val result = applyInitResponse(apiResponse, usedCachedData = false, cacheTimestamp = null, didTimeout = false)
        // Seed a cached trial strategy if one is available; holdout has no trial strategy.
        val seeded = if (apiResponse.inHoldout) false else seedTrialStrategyFromCache(cacheManager.get())
        return result.copy(recoveredStrategyFromCache = seeded)
    }

    /**
     * Calls the Init API once with the given request policy.
     * Returns null when offline or on failure.
     */
    private suspend fun fetchInitOnce(policy: RequestPolicy): ConfigInitResponse? =
        guardedApiCall("Device offline, skipping Init API call", "Init API error") {
            configApiClient.fetchInit(buildInitRequest(), policy)
        }

    /**
     * Runs one guarded API call: null when offline or on a failed result; exceptions other
     * than CancellationException are logged and swallowed so every caller site degrades
     * via its own fallback path.
     */
    private suspend fun <T> guardedApiCall(
        offlineLog: String,
        errorLog: String,
        call: suspend () -> Result<T>
    ): T? {
        if (!isNetworkAvailable()) {
            GarsavanLogger.info(TAG, offlineLog)
            return null
        }
        return try {
            call().fold(
                onSuccess = { it },
                onFailure = { null }
            )
        } catch (e: CancellationException) {
            // Rethrowing lets the timeout in init and any caller cancellation propagate.
            // Swallowing it here would turn a timeout into a silent null and break structured
            // cancellation.
            throw e
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "$errorLog: ${e.message}")
            null
        }
    }

    private fun buildInitRequest(): ConfigInitRequest {
        val countryCode = deviceInfoProvider.getCountry()
        return ConfigInitRequest(
            userId = userId,
            deviceInfo = createDeviceInfo(countryCode ?: "")
        )
    }

    private fun buildStrategyRequest(uniqueId: String, countryCode: String): FetchStrategyRequest =
        FetchStrategyRequest(
            userId = userId,
            requestId = uniqueId,
            deviceInfo = createDeviceInfo(countryCode)
        )

    /**
     * Applies the Init response to repository state and builds the init result.
     */
    private suspend fun applyInitResponse(
        response: ConfigInitResponse,
        usedCachedData: Boolean,
        cacheTimestamp: Long?,
        didTimeout: Boolean
    ): ConfigInitResult {
        // Only live responses are remembered for the background cache refresh.
        if (!usedCachedData) {
            // Cached responses are never stored here, so refreshCache fetches a live Init when
            // init fell back to cache.
            successfulInitResponse = response
        }

        // Extract holdout flag and mediation settings (works for both API and cache)
        holdout = response.inHoldout
        _initOutcome = if (usedCachedData) InitOutcome.CACHE else InitOutcome.FRESH
        _registeredAdUnits = response.adUnitsRegistered
        _mediationSettings = extractMediationSettings(response)


        // Create InitResponse based on holdout state
        val initResponse = if (response.inHoldout) {
            InitResponse.Holdout(
                usedCachedData = usedCachedData,
                cacheTimestamp = cacheTimestamp
            )
        } else {
            InitResponse.Trial(
                usedCachedData = usedCachedData,
                cacheTimestamp = cacheTimestamp
            )
        }

        return ConfigInitResult(
            initResponse = initResponse,
            usedCachedData = usedCachedData,
            cacheTimestamp = cacheTimestamp,
            mediationSettings = _mediationSettings,
            registeredAdUnits = _registeredAdUnits,
            isForcedHoldout = false,
            didTimeout = didTimeout,
            recoveredStrategyFromCache = false
        )
    }

    /**
     * Checks if strategy refresh is due (2+ minutes since last fetch).
     */
    private fun isStrategyRefreshDue(): Boolean {
        val lastFetch = lastStrategyFetchTime ?: return true
        // The window is 2 * 60 * 1000 = 120000 ms. With a last fetch at 1000000 ms, a refresh is
        // due from 1120000 ms on. With no fetch recorded, it is due at once.
        return timeProvider.currentTimeMillis() - lastFetch >= ConfigRepository.STRATEGY_REFRESH_COOLDOWN_MS
    }

    /**
     * Refreshes cache with new Init response and Strategy response for next initialization.
     * Fetches new data from API and updates cache.
     *
     * Preconditions enforced here:
     * - Skip if another refresh is in progress.
     * - Skip if we're within the cooldown window since the last attempt.
     *
     * Exceptions are logged at debug level and not propagated.
     */
    override suspend fun refreshCache() {
        // Only one refresh runs at a time. A concurrent caller returns immediately and does not
        // wait for the running one.
        if (!refreshInProgress.compareAndSet(false, true)) {
            GarsavanLogger.debug(TAG, "Cache refresh already in progress, skipping")
            return
        }
        try {
            if (!isStrategyRefreshDue()) {
                GarsavanLogger.debug(TAG, "Cache refresh skipped - within cooldown period")
                return
            }
            try {
                attemptCacheRefresh()
            } finally {
                // The cooldown timestamp is stamped even when the attempt returns early or throws.
                // A failed refresh therefore also waits the full two minutes before retrying.
                lastStrategyFetchTime = timeProvider.currentTimeMillis()
            }
        } catch (e: CancellationException) {
            // Cancellation must escape even though all other refresh failures are swallowed.
            throw e
        } catch (e: Exception) {
            GarsavanLogger.debug(TAG, "Cache refresh failed (non-blocking): ${e.message}")
        } finally {
            // Always released, including after cancellation, so a later refresh is never blocked
            // forever.
            refreshInProgress.set(false)
        }
    }

    /**
     * One refresh attempt, based on the last live Init fetched this process (fetched here if missing):
     * - trial, or a non-holdout Init: fetch a fresh Strategy with ad units and save Init + Strategy
     *   together; a trial session also seeds it. A trial Strategy failure leaves the cache for retry.
     * - holdout: save the Init-only cache unless this Init was already cached.
     */
    private suspend fun attemptCacheRefresh() {
        // Captured before the refresh changes any state. Any init that was not live, whether
        // cache, forced holdout or not yet run, counts as a fallback to report once.
        val rescue = _initOutcome != InitOutcome.FRESH
        val initResponse = successfulInitResponse
            ?: fetchInitOnce(ConfigApiClient.BACKGROUND_POLICY)
                ?.also { successfulInitResponse = it }
                ?: return // Init unavailable; leave the existing cache alone
        val isTrial = !holdout
        // A Strategy is fetched when the session is trial or when the Init says trial. A session
        // stuck in holdout can therefore still cache a trial Strategy for the next start, though
        // it is not seeded now.
        val trialStrategy = if (isTrial || !initResponse.inHoldout) {
            val refreshRequestId = uniqueIdGenerator()
            fetchStrategyOnce(refreshRequestId)
                ?.takeIf { it.hasAdUnits() }
                ?.let { refreshRequestId to it }
        } else {
            null
        }

        if (trialStrategy == null) {
            // For a trial session the existing cache is kept rather than replaced by an Init-only
            // entry. The next refresh after the cooldown retries.
            if (isTrial) {
                GarsavanLogger.warn(TAG, "Cache refresh: strategy unavailable, leaving cache for retry")
                return
            }
            // This is an identity check. The same response object is not saved twice, but a new
            // response with equal content is saved again.
            if (initResponse === lastCachedInit) return // already cached
            cacheManager.save(initResponse)
            lastCachedInit = initResponse
        } else {
            val (refreshRequestId, refreshStrategy) = trialStrategy
            // The Init, the Strategy and the request id are saved as one entry.
            // seedTrialStrategyFromCache relies on them belonging together.
            cacheManager.save(initResponse, refreshStrategy, refreshRequestId)
            lastCachedInit = initResponse
            // Only a trial session swaps its live strategy. A holdout session only prepares the
            // cache.
            if (isTrial) seedStrategy(refreshRequestId, refreshStrategy)
        }
        GarsavanLogger.info(TAG, "Cache refresh: cache is fresh for next session")
        // Signalled once per process when a refresh succeeds after a non-FRESH init.
        if (rescue && !rescueCacheSignalled) {
            rescueCacheSignalled = true
            remoteDebugLog().info(
                code = "config_init_cache_refreshed",
                message = "Background config cache refresh succeeded after first-init fallback"
            )
        }
    }

    /**
     * Seeds the cached Strategy only when the cache holds a TRIAL Init with a Strategy.
     * Returns whether it seeded.
     */
    private fun seedTrialStrategyFromCache(cached: ConfigCache.CachedData?): Boolean {
        if (cached == null) {
            GarsavanLogger.info(TAG, "Warm start skipped: no cache")
            return false
        }
        if (cached.initResponse.inHoldout) {
            GarsavanLogger.info(TAG, "Warm start skipped: cached init is HOLDOUT")
            return false
        }
        val serverData = cached.strategyResponse
        if (serverData == null) {
            GarsavanLogger.info(TAG, "Warm start skipped: cache has no strategy")
            return false
        }
        // Fall back to the session id when the cache has no strategy request id.
        val seedRequestId = cached.strategyRequestId ?: sessionRequestId
        seedStrategy(seedRequestId, serverData)
        GarsavanLogger.info(TAG, "Warm start: seeded cached TRIAL strategy (requestId=$seedRequestId)")
        return true
    }

    /** Single seed site: builds the snapshot and bumps [strategyUpdates] each transition. */
    private fun seedStrategy(requestId: String, response: FetchStrategyResponse) {
        // The strategy is replaced before the counter moves, so a collector seeing the new count
        // reads the new strategy.
        _strategy = Strategy.fromResponse(requestId, response)
        _strategyUpdates.update { it + 1 }
    }

    /**
     * Fetches the Strategy once and returns the API response (no save).
     * Returns null if offline or on error. The refresh caller saves
     * the Init + Strategy pair together after verifying usable inventory.
     */
    private suspend fun fetchStrategyOnce(uniqueId: String): FetchStrategyResponse? =
        guardedApiCall("Device offline, skipping Fetch Strategy API call", "Fetch Strategy error") {
            configApiClient.fetchStrategy(buildStrategyRequest(uniqueId, deviceInfoProvider.getCountry() ?: ""))
        }

    private fun extractMediationSettings(response: ConfigInitResponse): MediationSettings? {
        return when (mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                response.applovin?.let { applovinSettings ->
                    MediationSettings(
                        autoRetryHighCpm = applovinSettings.autoRetryHighCpm,
                        backToBackHighCpm = applovinSettings.backToBackHighCpm,
                        overrideBidFloorKey = applovinSettings.overrideBidFloorKey?.takeIf { it.isNotBlank() } ?: ApplovinMediationSettings.DEFAULT_OVERRIDE_BID_FLOOR_KEY
                    )
                }
            }
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                response.levelplay?.let { levelPlaySettings ->
                    MediationSettings(
                        autoRetryHighCpm = levelPlaySettings.autoRetryHighCpm,
                        backToBackHighCpm = levelPlaySettings.backToBackHighCpm
                    )
                }
            }
        }
    }

    private fun createDeviceInfo(countryCode: String): ConfigDeviceInfo {
        return ConfigDeviceInfo(
            timezone = timeZone.id,
            locale = locale.toLanguageTag(),
            garsavanNativeSdk = version,
            garsavanUnitySdk = unitySdkVersion,
            countryCode = countryCode,
            platform = "android"
        )
    }
}
