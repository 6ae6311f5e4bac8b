package com.garsavan.ads.internal

import android.content.Context

import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanPrivacySettings
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay

/**
 * Real privacy settings implementation delegating to mediation SDKs.
 *
 * - AppLovin: Uses `AppLovinPrivacySettings`
 * - LevelPlay: Uses `LevelPlay.setConsent()` and `LevelPlay.setMetaData()`
 *
 * The state snapshot is the source of truth; forwarding to the mediation SDKs
 * is best-effort.
 */
internal class PrivacySettings : GarsavanPrivacySettings {
    /**
     * Volatile reference to the latest [ConsentSnapshot].
     */
    @Volatile
    private var state: ConsentSnapshot = ConsentSnapshot()

    /**
     * Lock-free read of the volatile reference; the result is an immutable copy that a later
     * setter does not change.
     */
    fun snapshot(): ConsentSnapshot = state

    override fun setHasUserConsent(isConsent: Boolean, context: Context) {
        GarsavanLogger.info(TAG, "setHasUserConsent called with $isConsent")
        // Read-copy-write of the snapshot under a lock so concurrent
        // setters don't lose each other's updates.
        synchronized(this) {
            state = state.copy(hasUserConsent = isConsent)
        }
        // Best-effort: failures in the mediation SDKs are ignored.
        runCatching { AppLovinPrivacySettings.setHasUserConsent(isConsent, context) }
        runCatching { LevelPlay.setConsent(isConsent) }
    }

    override fun setDoNotSell(isDoNotSell: Boolean, context: Context) {
        GarsavanLogger.info(TAG, "setDoNotSell called with $isDoNotSell")
        // Same lock as setHasUserConsent, so an update to one field never overwrites the other.
        synchronized(this) {
            state = state.copy(doNotSell = isDoNotSell)
        }
        // Forwarding happens after the lock is released, so mediation SDK calls never run while it
        // is held.
        runCatching { AppLovinPrivacySettings.setDoNotSell(isDoNotSell, context) }
        runCatching {
            // LevelPlay receives do-not-sell as string metadata, "true" or "false".
            LevelPlay.setMetaData(
                METADATA_DO_NOT_SELL,
                if (isDoNotSell) METADATA_TRUE else METADATA_FALSE
            )
        }
    }

    companion object {
        private const val TAG = "PrivacySettings"
        private const val METADATA_DO_NOT_SELL = "do_not_sell"
        private const val METADATA_TRUE = "true"
        private const val METADATA_FALSE = "false"
    }
}
