/*
 * Serializable ad limit that pairs a time unit with an optional amount and limit, each null when
 * absent.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class AdLimit(
    val unit: TimeUnit,
    val amount: Int? = null,
    val limit: Int? = null
) {
    override fun toString(): String {
        return "{unit: $unit, amount: $amount, limit: $limit}"
    }
}
