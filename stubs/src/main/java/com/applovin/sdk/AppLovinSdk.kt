// Stand-in for AppLovin MAX's AppLovinSdk: one shared instance holding settings, configuration and services, written from this SDK's callers.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

class AppLovinSdk private constructor() {

    val settings = AppLovinSdkSettings()

    @Volatile
    var configuration = AppLovinSdkConfiguration(Locale.getDefault().country, AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN)
        private set

    @Volatile
    var isInitialized = false
        private set

    /** The key given to [initialize]; empty before. */
    @Volatile
    var sdkKey = ""
        private set

    val cmpService = AppLovinCmpService(settings)

    val eventService = AppLovinEventService()

    /** Read back by tests: true once [showMediationDebugger] was called. */
    @Volatile
    var isMediationDebuggerShown = false
        private set

    fun showMediationDebugger() {
        // Only the flag is set. MAX opens its debugger screen.
        isMediationDebuggerShown = true
    }

    /**
     * Always succeeds: the listener is answered later on the main looper with a configuration
     * whose country code is the device locale's and whose geography is the debug one, if set.
     */
    fun initialize(initializationConfiguration: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        sdkKey = initializationConfiguration.sdkKey
        Handler(Looper.getMainLooper()).post {
            // The country code comes from the device locale, not from the server as it does in
            // MAX.
            configuration = AppLovinSdkConfiguration(
                Locale.getDefault().country,
                settings.termsAndPrivacyPolicyFlowSettings.debugUserGeography
                    ?: AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN,
            )
            isInitialized = true
            listener.onSdkInitialized(configuration)
        }
    }

    interface SdkInitializationListener {
        fun onSdkInitialized(sdkConfiguration: AppLovinSdkConfiguration)
    }

    companion object {
        @Volatile
        private var instance: AppLovinSdk? = null

        /** The same instance for every context, until [reset]. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppLovinSdk = instance ?: AppLovinSdk().also { instance = it }

        @Synchronized
        internal fun reset() {
            instance = null
        }
    }
}
