/*
 * Wraps one AppLovin MAX rewarded ad unit behind the FullscreenAd interface, turning its listener
 * callbacks into a suspending load result and a stream of show events. loadAd resets per-load
 * state, pushes the bid floor extra parameter, starts the MAX load, then suspends until the shared
 * callback object writes a success or failure flag. Show-phase callbacks emit ShowEvent values on
 * showFlow through an unconfined scope, and the last loaded, displayed or expiry-replaced MaxAd
 * feeds the revenue, network and creative getters. The MAX instance is created lazily on first
 * use, with listeners and configured parameters applied once at that point.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ApplovinRewardedAd(

    override val adUnitId: String,

    /**
     * Whether AppLovin's built-in ad reload mechanism (`disable_auto_retries`) is disabled.
     */
    internal val disableAutoRetry: Boolean,

    /**
     * Whether the `disable_back_to_back` extra parameter is set on the ad.
     */
    internal val disableBackToBack: Boolean = false,

    /**
     * Request-level bid floor applied via [overrideBidFloorKey]. May be null.
     */
    override var overrideBidFloor: Double?,

    /**
     * Extra parameter key used to set the request-level bid floor. May be null.
     */
    private val overrideBidFloorKey: String? = null,

    override var bidFloor: Double,

    override val isFallback: Boolean = false,

    /**
     * Context used to create the [MaxRewardedAd] when no [adProvider] is given.
     */
    context: Context,

    private val reviewReporter: AppLovinAdReviewReporter? = null,

    private val expirationReporter: AppLovinExpirationReporter? = null,

    /**
     * Returns a [MaxRewardedAd] for this ad unit.
     * If null, a new instance is created using [MaxRewardedAd.getInstance] with [context].
     */
    private val adProvider: (() -> MaxRewardedAd)? = null,

    /**
     * Configuration-supplied extra parameters (MET-13680) pushed onto the underlying [MaxRewardedAd].
     * Applied in the lazy ad creation block so they're set before any `loadAd()` call.
     */
    private var initialExtraParameters: Map<String, String?> = emptyMap(),

    /**
     * Configuration-supplied local extra parameters with arbitrary [Any] values.
     * Applied alongside [initialExtraParameters].
     */
    private var initialLocalExtraParameters: Map<String, Any?> = emptyMap(),

    ) : FullscreenAd {

    @Volatile
    override var consentSnapshot = ConsentSnapshot()

    /**
     * MAX listener for load, display, click, reward and hide events; it is the same object as
     * revenueCallback.
     */
    @VisibleForTesting
    val loadShowCallback: MaxRewardedAdListener

    @VisibleForTesting
    val revenueCallback: MaxAdRevenueListener

    init {
        // A single callbacks instance fills both listener roles, so load, show and revenue events
        // all update the same fields and emit on the same showFlow.
        ApplovinCallbacks().let {
            loadShowCallback = it
            revenueCallback = it
        }
    }

    /**
     * The last ad reported by onAdLoaded, onAdDisplayed or the expiration listener; loadAd sets it
     * to null before each new request.
     */
    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    private val adFormatType = GarsavanAdFormatType.REWARD

    /**
     * Has no replay or buffer, so events emitted while nothing collects are dropped, and emit
     * suspends until every current collector has received the value.
     */
    internal val showFlow: MutableSharedFlow<ShowEvent> = MutableSharedFlow()

    /**
     * Incremented each time a load fails after a previous load had already completed.
     * Used to signal that this ad instance has been invalidated.
     */
    private val _invalidationCount = MutableStateFlow(0)
    override val invalidationCount: StateFlow<Int> = _invalidationCount.asStateFlow()

    /**
     * Created on first access, and set up once. Listeners and Garsavan's extras are applied before
     * applyInitialParameters, so a publisher value with the same key overwrites them.
     */
    private val ad by lazy {
        // An injected provider takes precedence; otherwise the SDK's getInstance is called with
        // this ad unit id and the constructor context.
        val max = adProvider?.invoke() ?: MaxRewardedAd.getInstance(adUnitId, context)
        max.setListener(loadShowCallback)
        max.setRevenueListener(revenueCallback)
        max.setExpirationListener { expiredAd, newAd ->
            GarsavanLogger.info(TAG, "onExpiredAdReloaded: ${max.adUnitId} (revenue ${expiredAd.revenue} -> ${newAd.revenue})")
            // Replacing maxAdInfo with the reloaded ad means revenue, networkName and the other
            // getters describe the new ad from here on.
            maxAdInfo = newAd
            // Both ads are tagged with the requestId and adLoadId of the load running when the
            // expiry happens, not of the load that produced the expired ad.
            expirationReporter?.report(
                adFormatType,
                expiredAd = expiredAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor, adFormatType.name).toGarsavanAd(),
                newAd = newAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor, adFormatType.name).toGarsavanAd()
            )
        }
        if (disableAutoRetry) {
            max.setExtraParameter("disable_auto_retries", "true")
        }
        if (disableBackToBack) {
            max.setExtraParameter("disable_back_to_back", "true")
        }
        reviewReporter?.let { reporter ->
            max.setAdReviewListener { creativeId, maxAd ->
                reporter.report(creativeId, maxAd.toGarsavanAdInternal(requestId, adLoadId))
            }
        }
        applyInitialParameters(max)
        max
    }

    // null until the current load completes; true on success, false on failure.
    private val _loadState = MutableStateFlow<Boolean?>(null)

    /**
     * Unconfined dispatch starts each emit on the calling thread; after destroy cancels the scope,
     * later launches do not run.
     */
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    /**
     * Empty until the first loadAd call, so events reported before any load carry empty ids.
     */
    private var _requestId: String = ""
    override val requestId: String
        get() = _requestId

    private var _adLoadId: String = ""
    override val adLoadId: String
        get() = _adLoadId

    override val revenue: Double?
        get() = maxAdInfo?.revenue

    override val networkName: String?
        get() = maxAdInfo?.networkName

    override val placementTag: String?
        get() = maxAdInfo?.placement

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = maxAdInfo?.creativeId

    /**
     * Uses the loaded ad's request latency and falls back to the load error's latency, so it stays
     * available after a failed load.
     */
    override val latency: Long?
        get() = maxAdInfo?.requestLatencyMillis ?: maxAdLoadErrorInfo?.requestLatencyMillis

    /**
     * ifBlank maps an empty or whitespace-only value to null, so callers never see "".
     */
    override val networkPlacement: String?
        get() = maxAdInfo?.networkPlacement?.ifBlank { null }

    override val revenuePrecision: String?
        get() = maxAdInfo?.revenuePrecision?.ifBlank { null }

    override val waterfallInfo: GarsavanAdWaterfallInfo?
        get() = maxAdInfo?.waterfall?.toGarsavanWaterfallInfo()

    /**
     * Reading this creates the MAX instance if it does not exist yet, which applies the listeners
     * and initial parameters.
     */
    override val isReady: Boolean
        get() = ad.isReady

    /**
     * For example, message "No fill" with 1500 ms latency gives "No fill. Latency 1.5s".
     */
    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let { "${it.message}. Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}" }

    override val loadError: GarsavanAdError?
        get() = maxAdLoadErrorInfo?.toGarsavanAdError(adUnitId)

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    /**
     * Applies publisher-supplied extra/local extra parameters (MET-13680) to the freshly-created
     * [max]. Runs once, before the first [MaxRewardedAd.loadAd]; clears the source maps afterwards.
     */
    private fun applyInitialParameters(max: MaxRewardedAd) {
        // Returns early when both maps are empty, so nothing is logged or set.
        if (initialExtraParameters.isEmpty() && initialLocalExtraParameters.isEmpty()) return
        GarsavanLogger.info(TAG, "Applying ${initialExtraParameters.size} extra / ${initialLocalExtraParameters.size} local extra pre-create parameter(s) to $adUnitId (MET-13680)")
        initialExtraParameters.forEach { (key, value) ->
            warnIfGarsavanManagedKey(key)
            max.setExtraParameter(key, value)
        }
        initialLocalExtraParameters.forEach { (key, value) -> max.setLocalExtraParameter(key, value) }
        // Emptying the maps after use leaves nothing to apply again if this method were ever
        // called a second time.
        initialExtraParameters = emptyMap()
        initialLocalExtraParameters = emptyMap()
    }

    /**
     * Warns when [key] collides with the bid floor key or a Garsavan-managed per-unit parameter.
     */
    private fun warnIfGarsavanManagedKey(key: String) {
        // A collision with the bid floor key is reported on its own, and the return skips the
        // managed-key check.
        if (overrideBidFloorKey != null && key == overrideBidFloorKey) {
            GarsavanLogger.warn(TAG, "Publisher extra parameter '$key' collides with Garsavan's request-level bid floor for $adUnitId; Garsavan overwrites it on loads with a configured floor")
            return
        }
        // A key only counts as managed when the matching flag is enabled, because the lazy block
        // sets that parameter only in that case.
        val managed = (key == "disable_auto_retries" && disableAutoRetry) ||
                (key == "disable_back_to_back" && disableBackToBack)
        if (managed) {
            GarsavanLogger.warn(TAG, "Publisher extra parameter '$key' collides with Garsavan's per-unit configuration for $adUnitId — last writer wins (MET-13680)")
        }
    }

    /**
     * Resets the load flag and all cached ad and error info before starting, so the getters never
     * mix data from the previous load with the new one.
     */
    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        _requestId = requestId
        _adLoadId = adLoadId
        ad.apply {
            // Locale.ROOT keeps a dot as the decimal separator whatever the device locale is, for
            // example 0.4567 becomes "0.46".
            if (overrideBidFloorKey != null && overrideBidFloor != null) {
                GarsavanLogger.info(TAG, "Setting request level bid floor for ${this.adUnitId} ($overrideBidFloorKey=${overrideBidFloor})")
                setExtraParameter(
                    overrideBidFloorKey,
                    String.format(Locale.ROOT, "%.2f", overrideBidFloor)
                )
                hasAppliedOverrideBidFloor = true
            } else if (hasAppliedOverrideBidFloor && overrideBidFloorKey != null) {
                setExtraParameter(overrideBidFloorKey, null)
                hasAppliedOverrideBidFloor = false
            }

            // Overrides set through updateBidFloor take effect here, at the next load, not on an
            // ad that is already loading.
            loadAd()
        }
        // Wait until the flag is determined
        return _loadState.filterNotNull().first()
    }

    private var hasAppliedOverrideBidFloor = false

    /**
     * Callers must collect the returned flow before display events arrive, or those events are
     * lost.
     */
    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        scope.cancel()
    }

    /**
     * Warns on a collision but still writes the value, so whichever write happens last is the one
     * MAX keeps.
     */
    override fun setExtraParameter(key: String, value: String?) {
        warnIfGarsavanManagedKey(key)
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        ad.setLocalExtraParameter(key, value)
    }

    /**
     * Only stores the new values; the next loadAd call and the log lines read them.
     */
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override fun toString(): String {
        // Reading isReady here creates the MAX instance if it does not exist yet.
        return "ApplovinRewardedAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=${isReady})"
    }

    /**
     * The override floor is shown when set; otherwise the base floor is shown.
     */
    private fun getBidFloorInfo(): String {
        return overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=$bidFloor"
    }

    companion object {
        private const val TAG = "ApplovinRewardedAd"
    }

    /**
     * Inner class so callbacks can write this wrapper's volatile fields and flows directly.
     */
    private inner class ApplovinCallbacks : MaxRewardedAdListener, MaxAdRevenueListener {

        override fun onAdLoaded(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdLoaded: $adUnitId (${getBidFloorInfo()})")
            maxAdInfo = maxAd
            // Completes the suspended loadAd call.
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adUnitId (${getBidFloorInfo()}), error: ${error.message}")
            maxAdLoadErrorInfo = error
            // A non-null flag means a load already finished before this failure. Such a failure
            // can only come from the SDK's own reload, for example after an expiry, since loadAd
            // sets the flag to null first.
            val autoReloadAttempted = _loadState.value != null
            _loadState.value = false
            if (autoReloadAttempted) {
                GarsavanLogger.warn(TAG, "Expired ad auto-reload failed for $adUnitId, signaling invalidation")
                // Each such failure adds one, so observers of invalidationCount see every
                // invalidation as a distinct value.
                _invalidationCount.update { it + 1 }
            }
        }

        /**
         * Inside this callback the parameter named ad is the failed MaxAd, not the wrapper's
         * MaxRewardedAd property.
         */
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdDisplayFailed: $adUnitId (${getBidFloorInfo()}), error: ${error.message}")
            maxAdShowErrorInfo = error
            scope.launch { showFlow.emit(ShowEvent.Failed(ad.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor), error.toGarsavanAdError(adUnitId))) }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdDisplayed: $adUnitId (${getBidFloorInfo()})")
            // Replaces maxAdInfo with the ad actually shown, which can differ from the one loaded
            // if an expiry reload happened in between.
            maxAdInfo = maxAd
            scope.launch { showFlow.emit(ShowEvent.Success(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor))) }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdClicked: $adUnitId (${getBidFloorInfo()})")
            scope.launch { showFlow.emit(ShowEvent.Clicked(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor))) }
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            GarsavanLogger.info(TAG, "onUserRewarded: $adUnitId (${getBidFloorInfo()})")
            scope.launch { showFlow.emit(ShowEvent.Reward(ad.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor))) }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdHidden: $adUnitId (${getBidFloorInfo()})")
            scope.launch { showFlow.emit(ShowEvent.Hidden(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor))) }
        }

        override fun onAdRevenuePaid(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdRevenuePaid: $adUnitId (${getBidFloorInfo()}), revenue=${maxAd.revenue}")
            // Revenue goes out on the same showFlow as the show events, so a collector sees it
            // only while it is still subscribed.
            scope.launch { showFlow.emit(ShowEvent.Revenue(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor))) }
        }
    }
}
