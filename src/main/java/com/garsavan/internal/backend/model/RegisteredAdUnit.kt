package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * A single ad unit registered for a mediator. `isFallback` defaults to `false`
 * and is only encoded when it differs from that default.
 */
@Serializable
internal data class RegisteredAdUnit(
    val mediator: String,
    val adUnitId: String,
    val isFallback: Boolean = false,
)
