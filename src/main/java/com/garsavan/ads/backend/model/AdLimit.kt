/*
 * Serializable ad limit: a time unit plus an optional amount and limit, each stored under its own
 * name.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AdLimit(
    @SerialName("unit")
    val unit: TimeUnit,
    @SerialName("amount")
    val amount: Int? = null,
    @SerialName("limit")
    val limit: Int? = null
) {
    /**
     * Prints null for a missing amount or limit.
     */
    override fun toString(): String {
        return "{unit: $unit, amount: $amount, limit: $limit}"
    }
}
