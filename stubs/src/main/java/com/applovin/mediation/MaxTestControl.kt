// Test control for the AppLovin MAX stand-in (not a MAX class): no-fill ad units, clicks, expiry reloads, ad-review creative ids and a reset of the shared state.
package com.applovin.mediation

import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object MaxTestControl {

    /** Revenue of a loaded ad when its request set no higher bid floor. */
    const val DEFAULT_REVENUE = 0.01

    /** Loads of these ad units (fullscreen and views) answer onAdLoadFailed with a no-fill error. */
    @JvmField
    val noFillAdUnitIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Shows of these ad units (and view loads) report onAdClicked after the revenue callback. */
    @JvmField
    val clickAdUnitIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The extra parameter read as the request's bid floor: a loaded ad's revenue is never below it. */
    @Volatile
    @JvmStatic
    var bidFloorExtraParameterKey: String? = "jC7Fp"

    internal val interstitials = CopyOnWriteArrayList<MaxInterstitialAd>()
    internal val rewardeds = CopyOnWriteArrayList<MaxRewardedAd>()
    internal val views = CopyOnWriteArrayList<MaxAdView>()

    /** Every MaxInterstitialAd built since the last [reset]. */
    val interstitialAds: List<MaxInterstitialAd> get() = interstitials

    /** Every MaxRewardedAd built since the last [reset]. */
    val rewardedAds: List<MaxRewardedAd> get() = rewardeds

    /** Every MaxAdView built and not destroyed since the last [reset]. */
    val adViews: List<MaxAdView> get() = views

    /**
     * Expires the loaded ad of every fullscreen ad of [adUnitId] and reloads it at once, on the
     * calling thread: onExpiredAdReloaded(expired, reloaded), or onAdLoadFailed when the unit is
     * in [noFillAdUnitIds]. Returns how many ads were expired.
     */
    @JvmStatic
    fun expireAndReload(adUnitId: String): Int =
        (interstitials + rewardeds).map { it.standIn }
            .filter { it.adUnitId == adUnitId }
            .count { it.expireAndReload() }

    /**
     * Gives the latest ad (loaded or shown) of every fullscreen ad and view of [adUnitId] the
     * [creativeId] and reports it to their ad-review listeners, on the calling thread. Returns how
     * many ads were given it.
     */
    @JvmStatic
    fun generateCreativeId(adUnitId: String, creativeId: String): Int =
        (interstitials + rewardeds).map { it.standIn }
            .filter { it.adUnitId == adUnitId }
            .count { it.generateCreativeId(creativeId) } +
            views.filter { it.adUnitId == adUnitId }.count { it.generateCreativeId(creativeId) }

    /** Clears every control above, the ad lists, the privacy settings and the shared AppLovinSdk. */
    @JvmStatic
    fun reset() {
        noFillAdUnitIds.clear()
        clickAdUnitIds.clear()
        bidFloorExtraParameterKey = "jC7Fp"
        interstitials.clear()
        rewardeds.clear()
        views.clear()
        AppLovinPrivacySettings.reset()
        AppLovinSdk.reset()
    }

    internal fun revenueFor(extraParameters: Map<String, String?>): Double {
        val floor = bidFloorExtraParameterKey?.let { extraParameters[it]?.toDoubleOrNull() } ?: 0.0
        return maxOf(DEFAULT_REVENUE, floor)
    }
}
