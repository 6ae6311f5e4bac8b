package com.garsavan.ads.mediation

import com.applovin.sdk.AppLovinSdkConfiguration
import com.garsavan.ads.GarsavanAd

/**
 * Provides functions related to the Applovin SDK.
 */
interface GarsavanApplovinFunctions
{
    /**
     * Returns whether the user has given consent.
     */
    fun hasUserConsent(): Boolean

    /**
     * Returns whether the user consent has been set.
     */
    fun isUserConsentSet(): Boolean

    /**
     * Returns whether the SDK has successfully initialized.
     */
    fun isSuccessfullyInitialized(): Boolean

    /**
     * Retrieves the country code of the current user.
     */
    fun getCountryCode(): String

    /**
     * Retrieves the consent dialog state for current user
     */
    fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState

    /**
     * Displays the CMP modal to a logged in user.
     */
    fun showCmpForExistingUser()

    /**
     * Displays the CMP modal to a logged in user, and returns the dismissal reason in [onComplete].
     *
     * @param onComplete callback to receive the dismissal reason of the consent dialog.
     */
    fun showCmpForExistingUserWithCallback(onComplete: (String?) -> Unit)

    /**
     * Returns whether a supported CMP is available.
     */
    fun hasSupportedCmp(): Boolean

    /**
     * Returns the TCF vendor consent status for the given vendor id, or null if unknown.
     */
    fun getTcfVendorConsentStatus(vendorId: Int): Boolean?

    /**
     * Returns the additional consent status for the given ATP id, or null if unknown.
     */
    fun getAdditionalConsentStatus(atpId: Int): Boolean?

    /**
     * Returns the purpose consent status for the given purpose id, or null if unknown.
     */
    fun getPurposeConsentStatus(purposeId: Int): Boolean?

    /**
     * Returns the special feature opt-in status for the given special feature id, or null if unknown.
     */
    fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Boolean?

    /**
     * Returns the consent flow geography of the user: [AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR] if the user is in the GDPR region, otherwise [AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER].
     */
    fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography

    /**
     * Sets the listener that receives the ad review creative id and the related ad.
     *
     * @param listener the listener, or null to remove it.
     */
    fun setAdReviewCreativeIdListener(listener: ((String, GarsavanAd) -> Unit)?)

    /**
     * Tracks an event.
     *
     * @param event The event name
     * @param parameters Optional. Any additional data to send with the event
     */
    fun trackEvent(event: String, parameters: Map<String, String>?)

    /**
     * Add additional information to the content sent to the ad networks during request time.
     *
     * For Applovin, the data is added to the (`em`) - Extra Parameters map of AppLovinSdkSettings
     *
     * @param key The name to use as the key when storing the data
     * @param value The data to add. Setting the value to null will remove the entry (if any)
     */
    fun setExtraParameter(key: String, value: String?)

    /**
     * Displays the Mediation Debugger.
     */
    fun showMediationDebugger()

    /**
     * Returns whether the device is a tablet.
     */
    fun isTablet(): Boolean

    /**
     * Sets whether ads are muted.
     */
    fun setMuted(value: Boolean)

    /**
     * Returns whether ads are muted.
     */
    fun isMuted(): Boolean

    /**
     * Returns the adaptive banner height for the given width.
     */
    fun getAdaptiveBannerHeight(widthDp: Double): Double
}
