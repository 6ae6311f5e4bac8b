/*
 * Lists the possible initialization outcomes, each encoded in JSON as its lowercase serial name.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class InitOutcome {
    @SerialName("fresh") FRESH,
    @SerialName("cache") CACHE,
    @SerialName("force_holdout") FORCE_HOLDOUT,
}
