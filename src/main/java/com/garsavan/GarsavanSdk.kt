/*
 * Starts the SDK and exposes its ads and analytics APIs. Every call validates the credentials and
 * runs DependencyContainer.init. Without mediation info it finishes at once in analytics-only
 * mode. With mediation info it launches a coroutine on the SDK scope that fetches config through
 * ConfigRepository, builds GarsavanSmartFloors, sets GarsavanAds.initializationState, waits for
 * ads initialization, posts the callback through a handler and logs a completion event.
 * smartFloors and initJob are shared across calls and stop repeated calls from fetching the config
 * again. The ads and analytics getters read from the container, so they work only after initialize
 * has run.
 */
package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.initialization.InitializationType
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.backend.model.InitSettingsPayload
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The main entry point to the Garsavan SDK.
 */
object GarsavanSdk {
    private const val TAG = "GarsavanSdk"

    /**
     * The SDK's smart floors instance.
     */
    @Volatile
    internal var smartFloors: GarsavanSmartFloors? = null

    /**
     * Holds the coroutine started by the mediated path. While it is active, later calls with
     * mediation info return without launching another job and without invoking their callback.
     */
    private var initJob: Job? = null

    /**
     * Read from the container on every access rather than cached, so it always reflects the
     * container's current value.
     */
    private val adsInternal: GarsavanAdsInternal
        get() = DependencyContainer.garsavanAds

    private val analyticsInternal: GarsavanAnalytics
        get() = DependencyContainer.analytics

    /**
     * Access the ads API.
     * Must call [initialize] before accessing this property.
     */
    @JvmStatic
    val ads: GarsavanAds
        get() {
            // The container signals a value that is not yet set with
            // UninitializedPropertyAccessException. Here it is rethrown as IllegalStateException,
            // with the original exception kept as the cause.
            return try {
                adsInternal
            } catch (e: UninitializedPropertyAccessException) {
                throw IllegalStateException(
                    "`GarsavanSdk.Ads` cannot be accessed before initialization. " +
                    "Please call `GarsavanSdk.initialize()` first with a valid `GarsavanMediationInfo`.",
                    e
                )
            }
        }

    /**
     * Access analytics functionality.
     * Must call [initialize] before accessing this property.
     */
    @JvmStatic
    val analytics: GarsavanAnalytics
        get() {
            // Same conversion as the ads getter, with a message that names analytics.
            return try {
                analyticsInternal
            } catch (e: UninitializedPropertyAccessException) {
                throw IllegalStateException(
                    "`GarsavanSdk.Analytics` cannot be accessed before initialization. " +
                    "Please call `GarsavanSdk.initialize()` first.",
                    e
                )
            }
        }

    /**
     * Initialize the Garsavan SDK.
     *
     * @param context The application context.
     * @param initConfig The initialization configuration.
     * @param mediationInfo Optional mediation information. If not provided, the SDK works in analytics-only mode.
     * @param callback Optional callback to receive initialization result.
     */
    @JvmStatic
    @Synchronized
    fun initialize(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        callback: GarsavanInitCallback?
    ) {
        // Passes null CMP settings, so the full overload clears any CMP settings left from an
        // earlier call.
        initialize(
            context = context,
            initConfig = initConfig,
            mediationInfo = mediationInfo,
            callback = callback,
            cmpFlowSettings = null,
            onCmpFlowComplete = null
        )
    }

    /**
     * Initialize the Garsavan SDK with CMP flow settings. CMP flow settings are applied only with MAX mediation.
     * @suppress
     */
    @JvmStatic
    @Synchronized
    fun initialize(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        callback: GarsavanInitCallback?,
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String?) -> Unit)?
    ) {
        // A null unitySdkVersion is passed on to DependencyContainer.init unchanged.
        initialize(
            context = context,
            initConfig = initConfig,
            mediationInfo = mediationInfo,
            callback = callback,
            cmpFlowSettings = cmpFlowSettings,
            onCmpFlowComplete = onCmpFlowComplete,
            unitySdkVersion = null
        )
    }

    /**
     * Initialize the Garsavan SDK with explicit Unity metadata override.
     * @suppress
     */
    @Synchronized
    internal fun initialize(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        callback: GarsavanInitCallback?,
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String?) -> Unit)?,
        unitySdkVersion: String?
    ) {
        // Runs before the container is touched, so an empty key or id throws
        // IllegalArgumentException and leaves all state unchanged.
        checkInitParameters(initConfig.apiKey, initConfig.appId)

        try {
            // Runs on every call, including repeat calls that later return early. A failure is
            // logged even when logging is otherwise off, then rethrown to the caller, so the
            // callback is not invoked.
            DependencyContainer.init(context, initConfig, mediationInfo, unitySdkVersion)
        } catch (e: Throwable) {
            GarsavanLogger.error(TAG, "DependencyContainer.init failed: ${e::class.simpleName}: ${e.message}", e, forceLogging = true)
            throw e
        }

        // The container resolved it at the first init: the test-user id, else the config's, else a
        // generated one.
        val resolvedInternalUserId = DependencyContainer.internalUserId

        // CMP flow settings are only relevant for MAX mediation; clear always so stale settings
        // from a prior init do not persist.
        DependencyContainer.applovinInitializer.cmpFlowSettings = null
        DependencyContainer.applovinInitializer.onCmpFlowComplete = null
        // Any other mediation type, or null mediation info, leaves both fields null after the
        // clearing above.
        if (mediationInfo?.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            DependencyContainer.applovinInitializer.cmpFlowSettings = cmpFlowSettings
            DependencyContainer.applovinInitializer.onCmpFlowComplete = onCmpFlowComplete
        }

        // If no mediationInfo provided, work in analytics-only mode
        if (mediationInfo == null) {
            GarsavanLogger.info(TAG, "SDK initialized in analytics-only mode (no mediationInfo provided)")
            // Calls the callback synchronously on the caller's thread with null floors. It does
            // not set smartFloors or initJob, so a later call with mediation info still runs the
            // full path.
            GarsavanAds.initializationState.value = InitializationType.NORMAL
            callback?.onInit(GarsavanInitResponse(smartFloors = null, internalUserId = resolvedInternalUserId))
            return
        }

        // Checked before smartFloors: while a job is still running, a second call returns silently
        // and its callback is never called.
        if (initJob?.isActive == true) {
            GarsavanLogger.info(TAG, "SDK initialization already in progress")
            return
        }

        // Once floors exist, from success or from the fallback, repeat calls answer synchronously
        // on the caller's thread without fetching the config again.
        smartFloors?.let { existingFloors ->
            GarsavanLogger.info(TAG, "SDK already initialized")
            callback?.onInit(GarsavanInitResponse(existingFloors, internalUserId = resolvedInternalUserId))
            return
        }

        // Created before the coroutine starts and used for every callback sent from the
        // asynchronous path.
        val mainHandler = AndroidHandler.createHandler()

        // Captured before launch, so both latencies include the time spent scheduling the
        // coroutine.
        val startTs = DependencyContainer.timeProvider.currentTimeMillis()
        initJob = DependencyContainer.sdkScope.launch {
            try {
                val result = initialize(initConfig, DependencyContainer.configRepository)
                // Covers only the config fetch. For example, if startTs is 1000 and the fetch ends
                // at 1300, this is 300. If ads initialization then ends at 1800,
                // initializationLatencyMs is 800.
                val garsavanInitializationLatencyMs = DependencyContainer.timeProvider.currentTimeMillis() - startTs

                val initResponse = result.initResponse
                val floors = GarsavanSmartFloors(
                    initResponse.userGroup,
                    result.isForcedHoldout,
                )
                // Set before ads initialization is awaited. initJob stays active until the join
                // finishes, so concurrent calls still take the in-progress branch.
                smartFloors = floors
                // The HOLDOUT user group maps to the HOLDOUT state, and every other group maps to
                // NORMAL.
                GarsavanAds.initializationState.value =
                    if (floors.userGroup == GarsavanUserGroup.HOLDOUT) InitializationType.HOLDOUT else InitializationType.NORMAL
                val initResponseTransport = GarsavanInitResponse(
                    smartFloors = floors,
                    internalUserId = resolvedInternalUserId
                )

                // Await mediation init so adapters are ready before we signal "complete".
                adsInternal.init(Result.success(result), resolvedInternalUserId).join()

                val initializationLatencyMs = DependencyContainer.timeProvider.currentTimeMillis() - startTs

                GarsavanLogger.info(TAG, "SDK initialization completed in ${initializationLatencyMs}ms")

                // Posted only after adsInternal.init has completed, so the callback runs after
                // mediation setup.
                mainHandler.post { callback?.onInit(initResponseTransport) }

                // Launched as a separate coroutine so the completion event never delays the
                // callback already posted.
                DependencyContainer.sdkScope.launch {
                    emitSdkInitializeCompletedEvent(result, initializationLatencyMs, garsavanInitializationLatencyMs)
                }
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error during initialization: ${e.message}", e)
                // The failure event takes the exception message, or "Unexpected error" when the
                // message is null.
                DependencyContainer.eventRepository.logSdkInitializeFailedEvent(e.message ?: "Unexpected error")
                DependencyContainer.remoteDebugLog.error("sdk_initialize_unexpected_error", "Unexpected error during SDK initialization", throwable = e)

                // On failure, SDK is still ready (with holdout mode forced)
                val fallback = GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isForcedHoldout = true)
                // Stored so later calls take the already-initialized branch. A failed
                // initialization is not retried by calling initialize again.
                smartFloors = fallback
                GarsavanAds.initializationState.value = InitializationType.HOLDOUT

                // Notify callback through the handler
                mainHandler.post { callback?.onInit(GarsavanInitResponse(fallback, internalUserId = resolvedInternalUserId)) }
            }
        }
    }

    /**
     * Builds the settings payload only when mediationSettings is present. Ad unit counts come from
     * registeredAdUnits, or are an empty map when that is null. storedDataTimestamp is reported
     * only when cached data was used.
     */
    private suspend fun emitSdkInitializeCompletedEvent(
        configInitResult: ConfigInitResult,
        initializationLatencyMs: Long,
        garsavanInitializationLatencyMs: Long
    ) {
        val initResponse = configInitResult.initResponse
        val mediation = configInitResult.mediationSettings
        val settingsPayload = mediation?.let { s ->
            val adUnitsAvailable: Map<String, Int> = configInitResult.registeredAdUnits?.let { regs ->
                mapOf(
                    "interstitial" to regs.interstitial.size,
                    "rewarded" to regs.rewarded.size,
                    "banner" to regs.banner.size,
                    "mrec" to regs.mrec.size,
                    "appOpen" to regs.appOpen.size,
                )
            } ?: emptyMap()
            InitSettingsPayload(
                autoRetryHighCpm = s.autoRetryHighCpm,
                backToBackHighCpm = s.backToBackHighCpm,
                adUnitsRegistered = adUnitsAvailable,
            )
        }

        DependencyContainer.eventRepository.logSdkInitializeCompletedEvent(
            isHoldout = initResponse.userGroup == GarsavanUserGroup.HOLDOUT,
            initOutcome = configInitResult.outcome,
            didTimeout = configInitResult.didTimeout,
            settings = settingsPayload,
            storedDataTimestamp = if (configInitResult.usedCachedData) configInitResult.cacheTimestamp else null,
            initializationLatencyMs = initializationLatencyMs,
            garsavanInitializationLatencyMs = garsavanInitializationLatencyMs,
        )
    }

    /**
     * Initialize the Garsavan SDK.
     *
     * @param initConfig The initialization configuration
     * @param configRepository The config repository to use for fetching settings
     * @return The initialization result
     */
    internal suspend fun initialize(initConfig: GarsavanInitConfig, configRepository: ConfigRepository): ConfigInitResult {
        // The attempt event is launched and not awaited, so it is not guaranteed to be recorded
        // before the config fetch completes.
        DependencyContainer.sdkScope.launch {
            DependencyContainer.eventRepository.logSdkInitializeAttemptEvent()
        }

        // Any exception from the repository propagates to the caller's catch block. The log below
        // masks the key: a 12-character key prints as its first 4 characters, then 4 asterisks,
        // then its last 4.
        val configInitResult = configRepository.init()

        // Mask credentials: show first 4 and last 4 characters only
        GarsavanLogger.info(
            TAG,
            "SDK initialized with:\n" +
            "  - API Key: ${initConfig.apiKey.take(4)}" +
            "*".repeat((initConfig.apiKey.length - 8).coerceAtLeast(0)) +
            "${initConfig.apiKey.takeLast(4)}\n" +
            "  - App ID: ${initConfig.appId}\n" +
            "  - Base Endpoint: ${DependencyContainer.baseEndpoint}\n" +
            "  - User Group: ${configInitResult.initResponse.userGroup}\n" +
            "  - Init Outcome: ${configInitResult.outcome}\n" +
            "  - Recovered From Cache: ${configInitResult.recoveredStrategyFromCache}"
        )

        return configInitResult
    }

    private fun checkInitParameters(apiKey: String, appId: String) {
        // Only emptiness is checked, so a whitespace-only value passes. The key is checked first,
        // so when both values are empty the ApiKey error is the one reported.
        when {
            apiKey.isEmpty() -> {
                GarsavanLogger.error(TAG, "Initialization failed: ApiKey is empty")
                throw IllegalArgumentException("ApiKey must be set before initializing")
            }
            appId.isEmpty() -> {
                GarsavanLogger.error(TAG, "Initialization failed: AppId is empty")
                throw IllegalArgumentException("AppId must be set before initializing")
            }
        }
    }
}
