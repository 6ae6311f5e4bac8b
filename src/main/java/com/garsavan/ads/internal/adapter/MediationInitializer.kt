package com.garsavan.ads.internal.adapter

import kotlinx.coroutines.flow.StateFlow

/**
 * Starts the mediation SDK (AppLovin MAX or LevelPlay) and reports its state.
 */
internal interface MediationInitializer {
    /** True once the SDK has initialized. */
    val initializationState: StateFlow<Boolean>

    /** The user's country as an uppercase ISO code. */
    val countryCode: String

    /** Records a country reported by an ad. Ignored unless the SDK reports one. */
    fun updateCountryCode(country: String) {}

    /** Initializes the SDK with [key] for [userId]; suspends until the SDK answers. */
    suspend fun initializeSdk(key: String, userId: String): Result<Unit>
}
