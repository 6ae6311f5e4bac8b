/*
 * Declares a serializable ad event that records a creative id along with the shared AdEvent fields
 * and a fixed event type string.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name identifies this class to kotlinx.serialization, including as its type tag when
 * it is encoded polymorphically.
 */
@Serializable
@SerialName("adReviewCreativeIdGenerated")
internal data class AdReviewCreativeIdGeneratedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val requestId: String?,
    override val adLoadId: String?,
    override val cpmFloorAdUnitId: String?,
    override val adFormat: String,
    override val adSource: String?,
    override val creativeId: String?,
    override val mediationCountryCode: String?,
    override val isHoldout: Boolean?,
    override val initOutcome: InitOutcome?,
    override val environmentAttributes: EnvironmentAttributes? = null
) : AdEvent() {
    /**
     * EncodeDefault writes this constant even when the format omits default values, so the output
     * always carries the event type.
     */
    @EncodeDefault
    override val eventType: String = "adReviewCreativeIdGenerated"
}
