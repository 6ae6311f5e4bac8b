package com.garsavan.ads.internal.adapter

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.applovin.ApplovinInterstitialAd
import com.garsavan.ads.internal.adapter.applovin.ApplovinRewardedAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInterstitialAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayRewardedAd
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.Collections
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Implementation of [AdInstanceOperations] that manages fullscreen ad instances.
 *
 * This class is responsible for:
 * - Creating and caching ad instances
 * - Loading ads with timeout handling
 * - Selecting the best ad from loaded ads
 * - Tracking fallback adUnitId order
 *
 * ## Instance Caching
 * Ad instances are cached in [interstitialInstances] and [rewardedInstances] maps
 * with adUnitId as the key. This ensures:
 * - Same adUnitId returns the same instance across loads
 * - Instance state is preserved
 *
 * ## Fallback Order Tracking
 * When multiple ad units are configured as fallbacks, this class tracks their order:
 * - [_interstitialAdUnitOrderList] stores the fallback order for interstitials
 * - [_rewardedAdUnitOrderList] stores the fallback order for rewarded ads
 *
 * @see AdInstanceOperations
 */
internal class AdInstanceOperationsImpl(
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val context: Context,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val getIsRewardedInterstitialFallbackEnabled: () -> Boolean,
    private val onCountryReceived: (String) -> Unit,
) : AdInstanceOperations {

    companion object {
        private const val TAG = "AdInstanceOperations"
    }

    /**
     * Cached interstitial ad instances, keyed by adUnitId.
     * Thread-safe via synchronized map.
     */
    @VisibleForTesting
    override val interstitialInstances = Collections.synchronizedMap(mutableMapOf<String, FullscreenAd>())

    /**
     * Cached rewarded ad instances, keyed by adUnitId.
     * Thread-safe via synchronized map.
     */
    @VisibleForTesting
    override val rewardedInstances = Collections.synchronizedMap(mutableMapOf<String, FullscreenAd>())

    /**
     * Ad unit IDs for which auto-retry should be disabled.
     */
    @Volatile
    private var autoRetryDisabledAdUnitIds: List<String> = emptyList()

    /**
     * Load timeout of each cached instance, fixed when the instance is created.
     */
    private val loadTimeouts = Collections.synchronizedMap(mutableMapOf<FullscreenAd, Duration>())

    private val FullscreenAd.loadTimeout: Duration
        get() = loadTimeouts.getValue(this)

    /**
     * Tracks fallback adUnit order for interstitial ads.
     * Updated each time createAndStoreFallbackAdUnitOrderList() is called with INTER format.
     */
    @Volatile
    private var _interstitialAdUnitOrderList: List<String> = emptyList()

    /**
     * Fallback order for rewarded ads, replaced wholesale by createAndStoreFallbackAdUnitOrderList
     * with REWARD format.
     */
    @Volatile
    private var _rewardedAdUnitOrderList: List<String> = emptyList()

    /**
     * Gets the current fallback adUnit order for interstitial ads.
     */
    override val interstitialAdUnitOrderList: List<String>
        get() = _interstitialAdUnitOrderList

    /**
     * Gets the current fallback adUnit order for rewarded ads.
     */
    override val rewardedAdUnitOrderList: List<String>
        get() = _rewardedAdUnitOrderList

    /**
     * Configures which ad units should not auto-retry on load failure.
     * Adds the provided adUnits to the existing list.
     *
     * @param adUnits List of ad unit IDs that should not auto-retry
     */
    override fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>) {
        // Appends without removing duplicates. The flag is read only when an instance is created,
        // so ids added after their instance is cached have no effect on it.
        autoRetryDisabledAdUnitIds = autoRetryDisabledAdUnitIds + adUnits
    }

    /**
     * Creates or retrieves cached fullscreen ad instances for the given ad units.
     *
     * Behavior:
     * - Returns null if the ad units list is empty
     * - For each ad unit, either returns a cached instance or creates a new one
     * - Cached instances are returned to preserve their state
     * - Banner and MREC formats are not supported as fullscreen ads
     */
    override fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String
    ): List<FullscreenAd>? {
        // An empty list gives null rather than an empty list, so callers can tell "nothing
        // configured" apart from "no instances".
        if (adUnits.isEmpty()) {
            GarsavanLogger.warn(
                TAG,
                "No ad units provided for $loadingStrategy loading"
            )
            return null
        }

        GarsavanLogger.info(TAG, "Loading for $adFormatType from placement format $placementFormat, has started ($loadingStrategy)")

        return adUnits.map { adUnit ->
            val adUnitId = adUnit.adUnitId
            // timeoutSecs is whole seconds, so 5 becomes a 5-second load timeout for withTimeout.
            val timeout = adUnit.timeoutSecs.toDuration(DurationUnit.SECONDS)
            val dynamicBidFloor = adUnit.overrideBidFloor
            // AdUnit carries no bid floor key name, so MAX instances get none.
            val dynamicKeyName: String? = null
            val bidFloor = adUnit.bidFloor

            when (adFormatType) {
                // The first call for an adUnitId fixes the timeout, bid floors, auto-retry flag
                // and fallback flag of the cached instance. Later calls with different AdUnit
                // settings for the same id return the old instance unchanged.
                GarsavanAdFormatType.INTER -> interstitialInstances.getOrPut(adUnitId) {
                    createInterstitialAd(
                        adUnitId,
                        timeout,
                        dynamicBidFloor,
                        dynamicKeyName,
                        bidFloor
                    )
                }
                GarsavanAdFormatType.REWARD -> rewardedInstances.getOrPut(adUnitId) {
                    createRewardedAd(
                        adUnitId,
                        timeout,
                        dynamicBidFloor,
                        dynamicKeyName,
                        bidFloor
                    )
                }
                // error throws IllegalStateException. Every element shares adFormatType, so this
                // fires on the first ad unit before any instance is created.
                GarsavanAdFormatType.BANNER,
                GarsavanAdFormatType.MREC -> error("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }
    }

    /**
     * Creates a new interstitial ad instance based on the configured mediation type.
     */
    private fun createInterstitialAd(
        adUnitId: String,
        timeout: Duration,
        dynamicBidFloor: Double?,
        dynamicKeyName: String?,
        bidFloor: Double
    ): FullscreenAd {
        return when (mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                ApplovinInterstitialAd(
                    adUnitId = adUnitId,
                    context = context,
                    disableAutoRetry =
                        autoRetryDisabledAdUnitIds.any { adUnitId == it },
                    overrideBidFloor = dynamicBidFloor,
                    overrideBidFloorKey = dynamicKeyName,
                    bidFloor = bidFloor,
                )
            }

            // The LevelPlay path receives no auto-retry flag and no dynamicKeyName, so
            // configureApplovinAutoRetryForAdUnitIds has no effect here.
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                LevelPlayInterstitialAd(
                    context = context,
                    adUnitId = adUnitId,
                    bidFloor = bidFloor,
                    overrideBidFloor = dynamicBidFloor,
                    onCountryReceived = onCountryReceived
                )
            }
        }.also { loadTimeouts[it] = timeout }
    }

    /**
     * Creates a new rewarded ad instance based on the configured mediation type.
     */
    private fun createRewardedAd(
        adUnitId: String,
        timeout: Duration,
        dynamicBidFloor: Double?,
        dynamicKeyName: String?,
        bidFloor: Double
    ): FullscreenAd {
        return when (mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                ApplovinRewardedAd(
                    adUnitId = adUnitId,
                    context = context,
                    disableAutoRetry =
                        autoRetryDisabledAdUnitIds.any { adUnitId == it },
                    overrideBidFloor = dynamicBidFloor,
                    overrideBidFloorKey = dynamicKeyName,
                    bidFloor = bidFloor,
                )
            }

            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                LevelPlayRewardedAd(
                    context = context,
                    adUnitId = adUnitId,
                    bidFloor = bidFloor,
                    overrideBidFloor = dynamicBidFloor,
                    onCountryReceived = onCountryReceived
                )
            }
        }.also { loadTimeouts[it] = timeout }
    }

    /**
     * Loads a fullscreen ad with timeout handling.
     * The load operation races against a timeout using withTimeout{}.
     * On success, the ad object is returned; on failure or timeout, null is returned.
     */
    override suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal?,
            placementFormatType: GarsavanAdFormatType,
            isHoldout: Boolean,
            error: String,
        ) -> Unit
    ): FullscreenAd? {
        return try {
            // The timeout covers both id generation and loadAd. On expiry withTimeout throws
            // TimeoutCancellationException, which is caught below, so a timeout yields null
            // instead of cancelling the caller.
            withTimeout(ad.loadTimeout) {
                val adLoadId = uniqueIdGenerator()
                val isLoadSuccessful = ad.loadAd(adLoadId, requestId)

                if (isLoadSuccessful) {
                    // latency is taken as milliseconds, so 1500 logs as 1.5s. A null latency logs
                    // "null".
                    val loadDuration = ad.latency?.toDuration(DurationUnit.MILLISECONDS)

                    val loadedAdUnitId = ad.adUnitId
                    val adRevenue = ad.revenue

                    // Note: Do not print loaded ad
                    GarsavanLogger.info(
                        TAG,
                        "Load success ($loadDuration) $adFormatType ad from placement " +
                        "format $placementFormatType with adUnitId: $loadedAdUnitId, " +
                        "cpm: ${adRevenue?.times(1000)}"
                    )

                    // trackAdSequentialCall runs exactly once per outcome: success, load failure
                    // or timeout. The error argument is empty only on success.
                    trackAdSequentialCall(ad, placementFormatType, isHoldout, "")
                    ad
                } else {
                    val loadFailMessage =
                        "Load failed $adFormatType ad from placement format " +
                        "$placementFormatType with adUnitId: ${ad.adUnitId}. " +
                        "Reason: ${ad.loadErrorMsg}"
                    GarsavanLogger.info(TAG, loadFailMessage)
                    trackAdSequentialCall(ad, placementFormatType, isHoldout, loadFailMessage)
                    null
                }
            }
        } catch (e: TimeoutCancellationException) {
            val loadTimeoutMessage =
                "Load timeout (${ad.loadTimeout}) $adFormatType ad with adUnitId: ${ad.adUnitId}"
            GarsavanLogger.info(TAG, loadTimeoutMessage)
            trackAdSequentialCall(ad, placementFormatType, isHoldout, loadTimeoutMessage)
            null
        }
    }

    /**
     * Selects the ad with the highest CPM from the loaded ads list.
     * Returns null if the list is empty.
     */
    override fun findHighestCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: List<FullscreenAd>,
        fallbackOrderList: List<String>
    ): FullscreenAd? {
        // Early exit, so the log below never runs for an empty list.
        if (loadedAds.isEmpty()) {
            return null
        }

        // Select ad with highest revenue
        val selectedAd = loadedAds.maxByOrNull {
            // Ranking key for each ad. A null revenue becomes Double.MIN_VALUE, the smallest
            // positive double, not a negative one. So it does not take the bid-floor branch and
            // ranks below any positive revenue or bid floor. Only an exact 0.0 revenue falls back
            // to bidFloor. For example, ad A with revenue 0.002 and ad B with revenue 0.0 and
            // bidFloor 0.003 give keys 0.002 and 0.003, so B wins. On equal keys maxByOrNull keeps
            // the earlier ad in loadedAds.
            val revenue = it.revenue ?: Double.MIN_VALUE;

            // If there is no revenue, use bid floor
            if (revenue == 0.0) {
                it.bidFloor
            } else {
                revenue
            }
        }

        if (selectedAd != null) {
            GarsavanLogger.info(
                TAG,
                "Selected ad ${selectedAd.adUnitId} with revenue=${selectedAd.revenue} and " +
                
                        "bidFloor=${selectedAd.bidFloor}"
            )
        }

        return selectedAd
    }

    /**
     * Creates and stores the fallback adUnit order list.
     * Also updates the internal tracking variables.
     */
    override fun createAndStoreFallbackAdUnitOrderList(
        adFormatType: GarsavanAdFormatType,
        adUnits: List<AdUnit>
    ): List<String> {
        // Create a list containing only adUnitId
        val adUnitIdList = adUnits.map { it.adUnitId }

        // Store to internal tracking variable based on format type
        when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                // Store interstitial order
                _interstitialAdUnitOrderList = adUnitIdList
            }
            GarsavanAdFormatType.REWARD -> {
                // Store rewarded order
                _rewardedAdUnitOrderList = adUnitIdList
            }
            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC -> error("${adFormatType.name} ads are not supported as fullscreen ads")
        }

        return adUnitIdList
    }
}
