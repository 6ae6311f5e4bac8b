package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal sealed class BaseEvent {
    @SerialName("eventType")
    abstract val eventType: String

    @SerialName("eventId")
    abstract val eventId: String

    @SerialName("appId")
    abstract val appId: String

    @SerialName("eventTime")
    abstract val eventTime: Long

    @SerialName("userId")
    abstract val userId: String

    abstract val environmentAttributes: EnvironmentAttributes?
}
