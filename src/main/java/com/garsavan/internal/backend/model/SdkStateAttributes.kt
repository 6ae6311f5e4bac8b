/*
 * Holds two boolean SDK state flags as a kotlinx-serializable value.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class SdkStateAttributes(
    val isHoldout: Boolean,
    val isInitSuccess: Boolean,
)
