/*
 * Wraps the AppLovin SDK's callback-based startup as a suspend call and publishes readiness as a
 * StateFlow. Before startup it can optionally enable the SDK's terms-and-privacy flow. Set
 * cmpFlowSettings and onCmpFlowComplete before calling initializeSdkInternal, or the settings are
 * not applied and the completion is not delivered. The already-initialized path and the SDK
 * callback both set the state to true and deliver the completion with a null error.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.net.Uri
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ApplovinInitializer(
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val contextProvider: () -> Context,
) : MediationInitializer {

    companion object {
        private const val TAG = "ApplovinInitializer"
    }

    private val _initializationState = MutableStateFlow(false)
    /**
     * Collectors see false until startup completes; nothing shown here sets it back to false.
     */
    override val initializationState: StateFlow<Boolean> by lazy { _initializationState.asStateFlow() }

    /**
     * This reads the SDK's current configuration on every access and uppercases it, so "us"
     * becomes "US".
     */
    override val countryCode: String
        get() = applovinSdkProvider().configuration.countryCode.uppercase()

    @Volatile
    var cmpFlowSettings: GarsavanCmpFlowSettings? = null

    @Volatile
    var onCmpFlowComplete: ((String?) -> Unit)? = null

    /**
     * Returns quietly when no callback is set; an exception thrown by the callback is logged and
     * not passed on.
     */
    private fun deliverCmpComplete(errorMessage: String?) {
        val cb = onCmpFlowComplete ?: return
        AndroidHandler.createHandler().post {
            runCatching { cb(errorMessage) }
                .onFailure { e ->
                    GarsavanLogger.error(
                        TAG,
                        "onCmpFlowComplete threw: ${e.message}",
                        e
                    )
                }
        }
    }

    /**
     * Whenever initializeSdkInternal returns, this discards the configuration and reports success.
     */
    override suspend fun initializeSdk(key: String, userId: String): Result<Unit> {
        initializeSdkInternal(key, userId)
        return Result.success(Unit)
    }

    suspend fun initializeSdkInternal(key: String, userId: String): AppLovinSdkConfiguration {
        // On this fast path the user ID and CMP settings are not applied again; the current
        // configuration is returned at once.
        if (applovinSdkProvider().isInitialized) {
            GarsavanLogger.info(TAG, "Applovin SDK already initialized, returning")
            _initializationState.value = true
            deliverCmpComplete(null)
            return applovinSdkProvider().configuration
        }

        // Suspends until onSdkInitialized fires. If the caller is cancelled first, the SDK
        // callback still sets the state and delivers the completion, but it does not resume.
        return suspendCancellableCoroutine { continuation ->
            GarsavanLogger.info(TAG, "Initializing Applovin SDK")

            applovinSdkProvider().settings.apply {
                userIdentifier = userId
                setVerboseLogging(GarsavanLogger.enableLogs)
            }

            // Applied before initialize so that the flow settings are in place when the SDK
            // starts.
            applyCmpFlowSettings(cmpFlowSettings)

            val initializationConfiguration =
                AppLovinSdkInitializationConfiguration.builder(key, contextProvider())
                    .setMediationProvider("max")
                    .setTestDeviceAdvertisingIds(listOf())
                    .build()

            applovinSdkProvider().initialize(
                initializationConfiguration,
                object : AppLovinSdk.SdkInitializationListener {
                    override fun onSdkInitialized(sdkConfiguration: AppLovinSdkConfiguration) {
                        _initializationState.value = true
                        GarsavanLogger.info(
                            TAG,
                            "Applovin SDK initialized with config: $sdkConfiguration"
                        )
                        deliverCmpComplete(null)
                        // This guard skips resuming a continuation that was cancelled.
                        if (continuation.isActive) {
                            continuation.resume(sdkConfiguration)
                        }
                    }
                },
            )
        }
    }

    /**
     * Does nothing when settings are null or disabled. Failures are logged rather than thrown, so
     * startup goes on. Optional URIs and the debug geography are set only when they are non-null.
     */
    private fun applyCmpFlowSettings(settings: GarsavanCmpFlowSettings?) {
        settings ?: return
        if (!settings.enabled) return
        runCatching {
            val target = applovinSdkProvider().settings.termsAndPrivacyPolicyFlowSettings
            target.isEnabled = true
            target.setShowTermsAndPrivacyPolicyAlertInGdpr(settings.showTermsAndPrivacyPolicyAlertInGdpr)
            settings.privacyPolicyUri?.let { target.privacyPolicyUri = Uri.parse(it) }
            settings.termsOfServiceUri?.let { target.termsOfServiceUri = Uri.parse(it) }
            settings.debugUserGeography?.let { target.debugUserGeography = it }
            GarsavanLogger.info(TAG, "Applied CMP flow settings: $settings")
        }.onFailure { e ->
            GarsavanLogger.error(TAG, "Failed to apply CMP flow settings: ${e.message}", e)
        }
    }
}
