/*
 * Defines a serializable event reporting failed SDK initialization, with the failure message,
 * tagged "sdkInitializeFailed" for polymorphic encoding as a BaseEvent.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SDK 초기화 실패 이벤트
 */
@Serializable
@SerialName("sdkInitializeFailed")
internal data class SdkInitializeFailedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val message: String,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    /**
     * Without EncodeDefault, kotlinx.serialization omits properties equal to their defaults by
     * default, so eventType would be missing from the output.
     */
    @EncodeDefault
    override val eventType: String = "sdkInitializeFailed"
}
