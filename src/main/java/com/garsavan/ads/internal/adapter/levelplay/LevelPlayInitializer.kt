/*
 * Initializes the LevelPlay mediation SDK and reports whether that succeeded and which country
 * code to use. initializeSdk turns LevelPlay's listener-based init into a suspending call that
 * returns a Result, and sets the shared initialization flow to true on success so later calls
 * return at once. Countries reported through updateCountryCode take precedence over the device
 * country from the constructor, and the chosen value is uppercased whenever it is read.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

internal class LevelPlayInitializer(
    private val context: Context,
    private val deviceCountryProvider: () -> String,
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop }
) : MediationInitializer {

    companion object {
        private const val TAG = "LevelPlayInitializer"
    }

    // Volatile, so a country written by updateCountryCode on one thread is seen by countryCode
    // on another.
    @Volatile
    private var adCountryCode: String? = null

    // Lazy because _initializationState is declared below; an eager initializer would run first
    // and read that field before it is set.
    override val initializationState: StateFlow<Boolean> by lazy { _initializationState.asStateFlow() }
    private val _initializationState = MutableStateFlow(false)

    override val countryCode: String get() {
        // Example: with no ad country yet and a device country of "de", this returns "DE".
        val country = adCountryCode ?: deviceCountryProvider()
        return country.uppercase()
    }

    override fun updateCountryCode(country: String) {
        // Blank values and repeats are ignored, so the last distinct non-blank country wins.
        if (country.isNotBlank() && country != adCountryCode) {
            adCountryCode = country
        }
    }

    override suspend fun initializeSdk(key: String, userId: String): Result<Unit> {
        // Only success sets this flag; after a failure it stays false and a later call tries init
        // again.
        if (_initializationState.value) {
            GarsavanLogger.info(TAG, "LevelPlay SDK already initialized, returning")
            return Result.success(Unit)
        }

        // A missing LevelPlay SDK surfaces as NoClassDefFoundError when its classes are first
        // touched inside this block. Cancellation is not caught here and propagates to the caller.
        return try {
            suspendCancellableCoroutine { continuation ->
                GarsavanLogger.info(TAG, "Initializing LevelPlay SDK")

                val initRequest = LevelPlayInitRequest.Builder(key)
                    .withUserId(userId)
                    .build()

                LevelPlay.init(context, initRequest, object : LevelPlayInitListener {
                    override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                        _initializationState.value = true
                        GarsavanLogger.info(TAG, "LevelPlay SDK initialized successfully")
                        // The isActive check avoids resuming a continuation that has already been
                        // cancelled or completed.
                        if (continuation.isActive) continuation.resume(Result.success(Unit))
                    }

                    override fun onInitFailed(error: LevelPlayInitError) {
                        GarsavanLogger.error(TAG, "LevelPlay SDK initialization failed: ${error.errorMessage}")
                        // The logger is fetched from the provider at failure time, which defaults
                        // to a no-op.
                        remoteDebugLog().error(
                            "mediation_init_failed",
                            "LevelPlay SDK initialization failed",
                            attributes = mapOf("mediator" to "LevelPlay", "reason" to error.errorMessage)
                        )
                        _initializationState.value = false
                        // The SDK's error message becomes the message of a plain Exception inside
                        // the failed Result.
                        if (continuation.isActive) continuation.resume(Result.failure(Exception(error.errorMessage)))
                    }
                })
            }
        } catch (e: NoClassDefFoundError) {
            GarsavanLogger.error(TAG, "LevelPlay SDK classes not found. Add the LevelPlay dependency to your project.", e)
            remoteDebugLog().error(
                "mediation_sdk_not_found",
                "LevelPlay SDK classes not found on classpath",
                attributes = mapOf("mediator" to "LevelPlay", "reason" to (e.message ?: ""))
            )
            Result.failure(Exception("LevelPlay SDK not available: ${e.message}"))
        }
    }
}
