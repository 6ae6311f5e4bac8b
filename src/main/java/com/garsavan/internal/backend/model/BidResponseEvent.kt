/*
 * Models a bid response outcome as a serializable ad event, with the shared fields overridden from
 * AdEvent plus fill status, winning bid, latency, placement and consent details.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name tags this subtype when AdEvent is encoded polymorphically; fields marked
 * EncodeDefault are always written, while other defaulted fields such as overrideBidFloor may be
 * omitted when left at null.
 */
@Serializable
@SerialName("bidResponse")
internal data class BidResponseEvent(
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
    val isFilled: Boolean,
    val winningBidValue: Double?,
    @EncodeDefault val currencyCode: String = "USD",
    val latencyMillis: Long?,
    val placementFormat: String,
    val unfilledReason: String?,
    val placementTag: String?,
    val mediator: String,
    val overrideBidFloor: Double? = null,
    val isFallbackAdUnit: Boolean? = null,
    @EncodeDefault val hasUserConsent: Boolean = false,
    @EncodeDefault val doNotSell: Boolean = false,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    /**
     * Because eventType is set in the body rather than passed in, EncodeDefault keeps it in the
     * output, matching the serial name.
     */
    @EncodeDefault
    override val eventType: String = "bidResponse"
}
