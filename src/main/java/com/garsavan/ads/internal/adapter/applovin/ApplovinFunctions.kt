/*
 * Exposes AppLovin MAX settings, consent state, CMP flows, event tracking and ad-review hooks to
 * the rest of the library, each method being a thin pass-through to the SDK. The SDK instance
 * comes from applovinSdkProvider on every call rather than from a stored field, so calls see
 * whatever instance the provider returns at that moment. Consent and privacy reads come from
 * static AppLovinPrivacySettings calls on the given context. The CMP methods need an Activity,
 * taken from activityProvider or else from the context itself. The optional reviewReporter only
 * receives the creative-id listener.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.util.GarsavanLogger
import kotlin.DeprecationLevel

/**
 * MAX-specific utilities gated by mediation type: every method validates
 * `mediationInfo.mediationType == MAX` and throws if not.
 *
 * Consent reads ([hasUserConsent] / [isUserConsentSet] / [getConsentFlowUserGeography] /
 * [getConsentDialogState]) read directly from `AppLovinPrivacySettings` / `AppLovinSdkConfiguration`.
 */
internal class ApplovinFunctions(
    private val context: Context,
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val mediationInfo: GarsavanMediationInfo,
    private val activityProvider: () -> Activity? = { null },
    private val reviewReporter: AppLovinAdReviewReporter? = null
) : GarsavanApplovinFunctions {

    // TAG labels every GarsavanLogger.error line written by this class.
    companion object {
        private const val TAG = "ApplovinFunctions"
    }

    override fun hasUserConsent(): Boolean {
        // require throws IllegalArgumentException with the message below, so a caller under
        // another mediation type gets an exception, not a default value.
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call hasUserConsent: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return AppLovinPrivacySettings.hasUserConsent(context)
    }

    override fun isUserConsentSet(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isUserConsentSet: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return AppLovinPrivacySettings.isUserConsentSet(context)
    }

    override fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getConsentFlowUserGeography: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // The geography comes from the SDK configuration, so its value depends on what that
        // configuration holds when this is called.
        return applovinSdkProvider().configuration.consentFlowUserGeography
    }

    override fun setExtraParameter(key: String, value: String?) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call setExtraParameter: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // A null value is forwarded to the SDK settings unchanged.
        applovinSdkProvider().settings.setExtraParameter(key, value)
    }

    override fun showMediationDebugger() {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call showMediationDebugger: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        applovinSdkProvider().showMediationDebugger()
    }

    override fun isTablet(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isTablet: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return AppLovinSdkUtils.isTablet(context)
    }

    override fun setMuted(value: Boolean) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call setMuted: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // Writes through the shared SDK settings object, so isMuted reads back this value from the
        // same instance.
        applovinSdkProvider().settings.isMuted = value
    }

    override fun isMuted(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isMuted: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return applovinSdkProvider().settings.isMuted
    }

    override fun getAdaptiveBannerHeight(widthDp: Double): Double {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getAdaptiveBannerHeight: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // The width is truncated, not rounded, before the SDK computes the size, so 320.9 dp is
        // asked as 320 dp. The SDK's integer height is then widened to Double.
        return MaxAdFormat.BANNER.getAdaptiveSize(widthDp.toInt(), context).height.toDouble()
    }

    override fun isSuccessfullyInitialized(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isSuccessfullyInitialized: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // Reports the SDK's own initialized flag; no initialization is started here.
        return applovinSdkProvider().isInitialized
    }

    override fun getCountryCode(): String {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getCountryCode: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return applovinSdkProvider().configuration.countryCode
    }

    // WARNING level lets callers still compile with a warning, and the @Suppress below silences
    // the warning for reading the deprecated consentDialogState inside.
    @Deprecated(message = "Deprecated by ALSdk", level = DeprecationLevel.WARNING)
    @Suppress("DEPRECATION")
    override fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getConsentDialogState: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return applovinSdkProvider().configuration.consentDialogState
    }

    override fun showCmpForExistingUser() {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call showCmpForExistingUser: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // The provider is tried first; with its default of returning null, this works only when
        // context is itself an Activity. An application context fails the requireNotNull check
        // below with IllegalArgumentException.
        val currentActivity = activityProvider() ?: context as? Activity
        requireNotNull(currentActivity) {
            "showCmpForExistingUser requires an Activity. Set currentActivityProvider on DependencyContainer."
        }
        // Any error the SDK reports is only logged; the caller gets no result and cannot tell
        // success from failure.
        applovinSdkProvider().cmpService.showCmpForExistingUser(currentActivity) { error ->
            if (error != null) {
                GarsavanLogger.error(TAG, "showCmpForExistingUser error: ${error.message}")
            }
        }
    }

    override fun showCmpForExistingUserWithCallback(onComplete: (String?) -> Unit) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call showCmpForExistingUserWithCallback: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        val currentActivity = activityProvider() ?: context as? Activity
        // Both this check and the MAX check sit outside the try below, so they throw to the caller
        // instead of reaching onComplete.
        requireNotNull(currentActivity) {
            "showCmpForExistingUserWithCallback requires an Activity. Set currentActivityProvider on DependencyContainer."
        }
        // A throw while starting the CMP flow is logged and reported through onComplete.
        try {
            applovinSdkProvider().cmpService.showCmpForExistingUser(currentActivity) { error ->
                if (error != null) {
                    GarsavanLogger.error(TAG, "showCmpForExistingUserWithCallback error: ${error.message}")
                }
                // onComplete receives null on success and the error message on failure; a failure
                // whose message is null also arrives as null.
                onComplete(error?.message)
            }
        } catch (throwable: Throwable) {
            GarsavanLogger.error(TAG, "showCmpForExistingUserWithCallback threw: ${throwable.message}", throwable)
            // A throw while starting the flow is turned into a message, which may itself be null,
            // so onComplete still runs once for that path.
            onComplete(throwable.message)
        }
    }

    override fun hasSupportedCmp(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call hasSupportedCmp: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // Any Throwable from the CMP service is reported as false, so "no supported CMP" and
        // "check failed" look the same to the caller.
        return try {
            applovinSdkProvider().cmpService.hasSupportedCmp()
        } catch (throwable: Throwable) {
            GarsavanLogger.error(TAG, "hasSupportedCmp threw: ${throwable.message}", throwable)
            false
        }
    }

    // Tri-state reads: null when the status is unspecified or the read threw.
    override fun getTcfVendorConsentStatus(vendorId: Int): Boolean? =
        readPrivacyStatus("getTcfVendorConsentStatus") { AppLovinPrivacySettings.getTcfVendorConsentStatus(vendorId) }

    override fun getAdditionalConsentStatus(atpId: Int): Boolean? =
        readPrivacyStatus("getAdditionalConsentStatus") { AppLovinPrivacySettings.getAdditionalConsentStatus(atpId) }

    override fun getPurposeConsentStatus(purposeId: Int): Boolean? =
        readPrivacyStatus("getPurposeConsentStatus") { AppLovinPrivacySettings.getPurposeConsentStatus(purposeId) }

    override fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Boolean? =
        readPrivacyStatus("getSpecialFeatureOptInStatus") { AppLovinPrivacySettings.getSpecialFeatureOptInStatus(specialFeatureId) }

    override fun setAdReviewCreativeIdListener(listener: ((String, GarsavanAd) -> Unit)?) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call setAdReviewCreativeIdListener: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // When no reviewReporter was supplied, the listener is dropped without error. Passing null
        // clears a listener set earlier.
        reviewReporter?.listener = listener
    }

    override fun trackEvent(event: String, parameters: Map<String, String>?) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call trackEvent: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // The MAX check runs first, so a wrong mediation type is reported before an empty name.
        // For example, trackEvent("", null) on a MAX setup fails here.
        require(event.isNotEmpty()) { "Cannot call trackEvent: event name is empty" }
        // A null parameters map is sent as an empty map.
        applovinSdkProvider().eventService.trackEvent(event, parameters.orEmpty())
    }

    /** MAX-only check, then runs [block]; any throw is logged and reported as null. */
    private inline fun readPrivacyStatus(name: String, block: () -> Boolean?): Boolean? {
        // The check sits outside the try, so a mediation mismatch still throws
        // IllegalArgumentException instead of becoming null.
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call $name: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // Because the function is inline, block runs inside this try, and a throw from the
        // AppLovinPrivacySettings read is caught here.
        return try {
            block()
        } catch (throwable: Throwable) {
            GarsavanLogger.error(TAG, "$name threw: ${throwable.message}", throwable)
            null
        }
    }
}
