/*
 * Defines the serialized event reporting how SDK initialization ended, with outcome, timeout,
 * settings, stored-data timestamp and two latencies added to the shared event fields.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName string matches eventType below.
 */
@Serializable
@SerialName("sdkInitializeCompleted")
internal data class SdkInitializeCompletedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val isHoldout: Boolean,
    val initOutcome: InitOutcome,
    val didTimeout: Boolean,
    val settings: InitSettingsPayload?,
    val storedDataTimestamp: Long?,
    val initializationLatencyMs: Long,
    val garsavanInitializationLatencyMs: Long,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    /**
     * EncodeDefault writes eventType even though it equals its default, which would otherwise be
     * omitted.
     */
    @EncodeDefault
    override val eventType: String = "sdkInitializeCompleted"
}
