/*
 * Serializable time unit where each value's serial name matches its Kotlin name exactly.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class TimeUnit {
    @SerialName("SECOND")
    SECOND,

    @SerialName("MINUTE")
    MINUTE,

    @SerialName("HOUR")
    HOUR
}
