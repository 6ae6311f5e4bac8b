package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event that records an eviction of pending events.
 *
 * Summarizes what was dropped so that data loss can be tracked.
 *
 * @property evictedEventCounts Counts of evicted events, keyed by event type.
 * @property totalEvictedCount Total number of events evicted in this batch.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("eventEviction")
internal data class EventEvictionEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val environmentAttributes: EnvironmentAttributes? = null,
    val evictedEventCounts: Map<String, Int>,
    val totalEvictedCount: Int,
) : BaseEvent() {
    /**
     * Forces eventType into the serialized output; kotlinx.serialization otherwise omits
     * properties still at their default value unless the Json instance enables encodeDefaults.
     */
    @EncodeDefault
    override val eventType: String = "eventEviction"
}
