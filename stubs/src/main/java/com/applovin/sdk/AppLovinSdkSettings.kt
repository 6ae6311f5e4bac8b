// Stand-in for AppLovin MAX's AppLovinSdkSettings: keeps every value it is given so a test can read it back.
package com.applovin.sdk

import java.util.concurrent.ConcurrentHashMap

class AppLovinSdkSettings internal constructor() {

    @Volatile
    var isMuted = false

    @Volatile
    var userIdentifier: String? = null

    /** Read back by tests; set through [setVerboseLogging]. */
    @Volatile
    var isVerboseLoggingEnabled = false
        private set

    private val extras = ConcurrentHashMap<String, String>()

    /** Read back by tests: the extra parameters currently set. */
    val extraParameters: Map<String, String> get() = extras

    val termsAndPrivacyPolicyFlowSettings = AppLovinTermsAndPrivacyPolicyFlowSettings()

    fun setVerboseLogging(enabled: Boolean) {
        isVerboseLoggingEnabled = enabled
    }

    /** A null value removes the key. */
    fun setExtraParameter(key: String, value: String?) {
        if (value == null) extras.remove(key) else extras[key] = value
    }
}
