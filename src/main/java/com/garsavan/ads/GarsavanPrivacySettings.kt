package com.garsavan.ads

import android.content.Context

/**
 * Privacy settings forwarded to the mediation SDKs; see [GarsavanAds.getPrivacySettings].
 */
interface GarsavanPrivacySettings {
    /**
     * Sets whether the user has given consent.
     */
    fun setHasUserConsent(isConsent: Boolean, context: Context)

    /**
     * Sets whether the user opted out of the sale of personal data.
     */
    fun setDoNotSell(isDoNotSell: Boolean, context: Context)
}
