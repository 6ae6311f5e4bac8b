/*
 * Describes one SDK initialization attempt as a serializable event whose serial name and
 * `eventType` share the same string.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("sdkInitializeAttempt")
internal data class SdkInitializeAttemptEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    @EncodeDefault
    override val eventType = "sdkInitializeAttempt"
}
