/*
 * Models an ad click as a serializable AdEvent that adds a placement tag and always writes its
 * fixed event type when encoded.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "adClicked" identifies this subclass when an AdEvent is encoded polymorphically,
 * and fields with defaults may be absent when decoding.
 */
@Serializable
@SerialName("adClicked")
internal data class AdClickedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val requestId: String,
    override val adLoadId: String,
    override val cpmFloorAdUnitId: String,
    override val adFormat: String,
    override val adSource: String?,
    override val creativeId: String?,
    override val mediationCountryCode: String?,
    override val isHoldout: Boolean? = null,
    override val initOutcome: InitOutcome? = null,
    val placementTag: String?,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    /**
     * Without EncodeDefault, an encoder that leaves out defaults would drop this constant from the
     * output.
     */
    @EncodeDefault
    override val eventType: String = "adClicked"
}
