/*
 * Serializable init settings: two high-CPM boolean flags plus string-to-int ad unit map.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this class's serializer at compile time.
 */
@Serializable
internal data class InitSettingsPayload(
    val autoRetryHighCpm: Boolean,
    val backToBackHighCpm: Boolean,
    val adUnitsRegistered: Map<String, Int>
)
