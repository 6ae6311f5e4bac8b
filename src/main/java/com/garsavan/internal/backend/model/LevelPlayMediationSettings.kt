package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * LevelPlay's settings in the init response; a payload without a flag gets false.
 */
@Serializable
internal data class LevelPlayMediationSettings(
    val autoRetryHighCpm: Boolean = false,
    val backToBackHighCpm: Boolean = false,
)
