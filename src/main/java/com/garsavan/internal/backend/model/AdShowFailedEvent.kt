/*
 * Models a failed ad show as a serializable record that carries the shared ad-event fields plus
 * the reason the show went unfilled.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name identifies this subtype when it is encoded polymorphically.
 */
@Serializable
@SerialName("adShowFailed")
internal data class AdShowFailedEvent(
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
    val unfilledReason: String,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    /**
     * Forces eventType into the output even though it equals its default, which
     * kotlinx.serialization would otherwise skip.
     */
    @EncodeDefault
    override val eventType: String = "adShowFailed"
}
