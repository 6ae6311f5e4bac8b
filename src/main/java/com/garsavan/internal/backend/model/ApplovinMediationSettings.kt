/*
 * Holds mediation flags for serialized settings; each field falls back to its default when absent
 * from decoded input.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ApplovinMediationSettings(
    val autoRetryHighCpm: Boolean = false,
    val backToBackHighCpm: Boolean = false,
    val overrideBidFloorKey: String? = DEFAULT_OVERRIDE_BID_FLOOR_KEY,
) {
    companion object {
        const val DEFAULT_OVERRIDE_BID_FLOOR_KEY = "jC7Fp"
    }
}
