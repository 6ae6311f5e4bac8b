// Stand-in for AppLovin MAX's AppLovinSdkInitializationConfiguration: the SDK key and options given to AppLovinSdk.initialize.
package com.applovin.sdk

import android.content.Context

class AppLovinSdkInitializationConfiguration private constructor(
    val sdkKey: String,
    val mediationProvider: String?,
    val testDeviceAdvertisingIds: List<String>,
) {

    class Builder internal constructor(private val sdkKey: String) {
        private var mediationProvider: String? = null
        private var testDeviceAdvertisingIds: List<String> = emptyList()

        fun setMediationProvider(mediationProvider: String): Builder = apply { this.mediationProvider = mediationProvider }

        fun setTestDeviceAdvertisingIds(ids: List<String>): Builder = apply { testDeviceAdvertisingIds = ids }

        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider, testDeviceAdvertisingIds)
    }

    companion object {
        @JvmStatic
        fun builder(sdkKey: String, context: Context) = Builder(sdkKey)
    }
}
