// Stand-in for AppLovin MAX's AppLovinSdkConfiguration: the country code and consent geography the SDK reports.
package com.applovin.sdk

class AppLovinSdkConfiguration internal constructor(
    val countryCode: String,
    val consentFlowUserGeography: ConsentFlowUserGeography,
) {

    @Deprecated("Use consentFlowUserGeography")
    val consentDialogState: ConsentDialogState
        get() = when (consentFlowUserGeography) {
            ConsentFlowUserGeography.GDPR -> ConsentDialogState.APPLIES
            ConsentFlowUserGeography.OTHER -> ConsentDialogState.DOES_NOT_APPLY
            ConsentFlowUserGeography.UNKNOWN -> ConsentDialogState.UNKNOWN
        }

    override fun toString() =
        "AppLovinSdkConfiguration(countryCode=$countryCode, consentFlowUserGeography=$consentFlowUserGeography)"

    enum class ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    enum class ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }
}
