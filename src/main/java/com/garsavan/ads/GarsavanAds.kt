/*
 * Declares the ads API callers reach after initialization, plus a companion holding process-wide
 * state that is usable before it. Loads report through GarsavanAdsLoadCallback and shows through
 * GarsavanAdsShowCallback. Each fullscreen format has its own ready check, extra parameters and
 * expired-ad callback. The companion keeps the initialization state flow, which starts at null and
 * is set once init finishes, and the revenue delivery choice that decides the thread for
 * onAdRevenuePaid.
 */
package com.garsavan.ads

import android.app.Activity
import android.content.Context
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.initialization.InitializationType
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.di.DependencyContainer
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The ads API, reached through [GarsavanSdk.ads] after initialization.
 */
interface GarsavanAds {
    /**
     * AppLovin MAX utilities; every call throws IllegalArgumentException unless the mediation is MAX.
     */
    val Max: GarsavanApplovinFunctions

    /**
     * Creates a banner view for [adUnitId].
     */
    fun createBannerAdView(adUnitId: String): GarsavanAdView

    /**
     * Creates an MREC view for [adUnitId].
     */
    fun createMrecAdView(adUnitId: String): GarsavanAdView

    /**
     * Loads an interstitial ad; the result goes to [callback].
     */
    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback)

    /**
     * Loads an interstitial ad with an optional [config]; the result goes to [callback].
     */
    fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)

    /**
     * Shows a loaded interstitial ad over [activity].
     */
    fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    )

    /**
     * Returns whether an interstitial ad is ready to be shown.
     */
    fun isInterstitialReady(adUnitId: String): Boolean

    /**
     * Sets an extra parameter on the interstitial ads of [adUnitId].
     */
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?)

    /**
     * Sets a local extra parameter on the interstitial ads of [adUnitId].
     */
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?)

    /**
     * Sets the callback told when an expired interstitial ad was reloaded, or null to remove it.
     */
    fun setInterstitialExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?)

    /**
     * Loads a rewarded ad; the result goes to [callback].
     */
    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback)

    /**
     * Loads a rewarded ad with an optional [config]; the result goes to [callback].
     */
    fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)

    /**
     * Shows a loaded rewarded ad over [activity].
     */
    fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    )

    /**
     * Returns whether a rewarded ad is ready to be shown.
     */
    fun isRewardedReady(adUnitId: String): Boolean

    /**
     * Sets an extra parameter on the rewarded ads of [adUnitId].
     */
    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?)

    /**
     * Sets a local extra parameter on the rewarded ads of [adUnitId].
     */
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?)

    /**
     * Sets the callback told when an expired rewarded ad was reloaded, or null to remove it.
     */
    fun setRewardedExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?)

    companion object {
        /**
         * Set once the SDK has finished initializing; null until then.
         */
        internal val initializationState: MutableStateFlow<InitializationType?> = MutableStateFlow(null)

        // This is volatile, so a delivery mode written on one thread is seen by reads on any other
        // thread without locking. A change affects only revenue callbacks delivered after the
        // write.
        @Volatile
        private var revenueDelivery: CallbackDelivery = CallbackDelivery.MAIN_THREAD

        /**
         * The thread on which `onAdRevenuePaid` is delivered; [CallbackDelivery.MAIN_THREAD] by default.
         */
        internal val revenueCallbackDelivery: CallbackDelivery
            get() = revenueDelivery

        /**
         * Initializes the SDK in analytics-only mode (no mediation).
         */
        @JvmStatic
        fun initialize(config: GarsavanInitConfig, context: Context, callback: GarsavanInitCallback) {
            // Analytics-only mode is the main initialize with a null mediation, so both paths
            // share one init. The argument order differs here: config comes before context.
            GarsavanSdk.initialize(context, config, null, callback)
        }

        /**
         * Sets the thread on which `onAdRevenuePaid` is delivered.
         */
        @JvmStatic
        fun setRevenueCallbackDelivery(delivery: CallbackDelivery) {
            // A plain write with no initialization check, so it can be called at any time.
            revenueDelivery = delivery
        }

        /**
         * Returns the privacy settings; usable before initialization.
         */
        @JvmStatic
        fun getPrivacySettings(): GarsavanPrivacySettings = DependencyContainer.privacySettings
    }
}
