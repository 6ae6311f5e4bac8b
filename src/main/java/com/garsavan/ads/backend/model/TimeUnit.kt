/*
 * Serializable time granularity whose three constants map to these exact uppercase names in
 * serialized data.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class TimeUnit {
    @SerialName("SECOND")
    SECOND,

    @SerialName("MINUTE")
    MINUTE,

    @SerialName("HOUR")
    HOUR,
}
