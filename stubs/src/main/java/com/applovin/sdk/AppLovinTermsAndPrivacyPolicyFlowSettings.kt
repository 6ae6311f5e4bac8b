// Stand-in for AppLovin MAX's AppLovinTermsAndPrivacyPolicyFlowSettings: keeps the consent-flow settings it is given.
package com.applovin.sdk

import android.net.Uri

class AppLovinTermsAndPrivacyPolicyFlowSettings internal constructor() {

    @Volatile
    var isEnabled = false

    @Volatile
    var privacyPolicyUri: Uri? = null

    @Volatile
    var termsOfServiceUri: Uri? = null

    @Volatile
    var debugUserGeography: AppLovinSdkConfiguration.ConsentFlowUserGeography? = null

    /** Read back by tests; set through [setShowTermsAndPrivacyPolicyAlertInGdpr]. */
    @Volatile
    var showsTermsAndPrivacyPolicyAlertInGdpr = false
        private set

    fun setShowTermsAndPrivacyPolicyAlertInGdpr(show: Boolean) {
        showsTermsAndPrivacyPolicyAlertInGdpr = show
    }
}
