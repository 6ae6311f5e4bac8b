// Stand-in for AppLovin MAX's AppLovinPrivacySettings: keeps consent and do-not-sell; TCF reads are null unless a test fills the maps.
package com.applovin.sdk

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

object AppLovinPrivacySettings {

    @Volatile
    private var userConsent: Boolean? = null

    @Volatile
    private var doNotSell: Boolean? = null

    /** Test control: TCF vendor consent by vendor id; an absent id reads as null. */
    @JvmField
    val tcfVendorConsents: MutableMap<Int, Boolean> = ConcurrentHashMap()

    /** Test control: Google additional consent by ATP id; an absent id reads as null. */
    @JvmField
    val additionalConsents: MutableMap<Int, Boolean> = ConcurrentHashMap()

    /** Test control: TCF purpose consent by purpose id; an absent id reads as null. */
    @JvmField
    val purposeConsents: MutableMap<Int, Boolean> = ConcurrentHashMap()

    /** Test control: TCF special-feature opt-in by feature id; an absent id reads as null. */
    @JvmField
    val specialFeatureOptIns: MutableMap<Int, Boolean> = ConcurrentHashMap()

    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {
        // The value is kept in memory for this process only, and the context is ignored. MAX
        // stores it on the device.
        userConsent = hasUserConsent
    }

    @JvmStatic
    fun hasUserConsent(context: Context): Boolean = userConsent == true

    @JvmStatic
    fun isUserConsentSet(context: Context): Boolean = userConsent != null

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean, context: Context) {
        this.doNotSell = doNotSell
    }

    @JvmStatic
    fun isDoNotSell(context: Context): Boolean = doNotSell == true

    /**
     * The value is read from the test map above, not from the TCF data in the app's shared
     * preferences, which is where MAX reads it.
     */
    @JvmStatic
    fun getTcfVendorConsentStatus(vendorId: Int): Boolean? = tcfVendorConsents[vendorId]

    @JvmStatic
    fun getAdditionalConsentStatus(atpId: Int): Boolean? = additionalConsents[atpId]

    @JvmStatic
    fun getPurposeConsentStatus(purposeId: Int): Boolean? = purposeConsents[purposeId]

    @JvmStatic
    fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Boolean? = specialFeatureOptIns[specialFeatureId]

    internal fun reset() {
        userConsent = null
        doNotSell = null
        tcfVendorConsents.clear()
        additionalConsents.clear()
        purposeConsents.clear()
        specialFeatureOptIns.clear()
    }
}
