/*
 * Holds immutable consent-flow settings; every field defaults to false or null, so callers pass
 * only the values they change.
 */
package com.garsavan.ads.mediation

import com.applovin.sdk.AppLovinSdkConfiguration

data class GarsavanCmpFlowSettings(
    val enabled: Boolean = false,
    val showTermsAndPrivacyPolicyAlertInGdpr: Boolean = false,
    val privacyPolicyUri: String? = null,
    val termsOfServiceUri: String? = null,
    val debugUserGeography: AppLovinSdkConfiguration.ConsentFlowUserGeography? = null
)
