package com.garsavan.internal.backend.model

/**
 * Mediation settings of the active mediation type, taken from the init response. A false flag
 * disables that behaviour on high CPM (non-fallback) ad units. overrideBidFloorKey is set only for
 * MAX.
 */
internal data class MediationSettings(
    val autoRetryHighCpm: Boolean,
    val backToBackHighCpm: Boolean,
    val overrideBidFloorKey: String? = null,
)
