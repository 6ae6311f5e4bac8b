package com.garsavan.ads.internal

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanMediationInfo

/**
 * Returns a [ConsentSnapshot] at the moment it is called, fetching from the mediation
 * SDK when appropriate.
 *
 * Dispatch logic:
 * - MAX path: reads the [AppLovinPrivacySettings] static API. Any [Throwable] raised
 *   while doing so is caught and falls back to [PrivacySettings].
 * - Non-MAX path (or no mediation): delegates to [PrivacySettings].
 */
internal class ConsentSnapshotProvider(
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType?,
    private val context: Context,
    private val privacySettings: PrivacySettings,
) {
    fun snapshot(): ConsentSnapshot {
        // A null mediation type also takes this path.
        if (mediationType != GarsavanMediationInfo.GarsavanMediationType.MAX) {
            return privacySettings.snapshot()
        }
        // Both values are read in one try, so if either read throws, the whole snapshot comes from
        // privacySettings and never mixes sources.
        return try {
            ConsentSnapshot(
                hasUserConsent = AppLovinPrivacySettings.hasUserConsent(context),
                doNotSell      = AppLovinPrivacySettings.isDoNotSell(context),
            )
        } catch (e: Throwable) {
            privacySettings.snapshot()
        }
    }
}
