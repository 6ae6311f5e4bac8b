/*
 * Models an estimated ad revenue event, adding the amount, currency, placement and consent flags
 * to the ad fields it shares with AdEvent; the serial name marks it in polymorphic output.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("estimatedAdRevenue")
internal data class EstimatedAdRevenueEvent(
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
    override val isHoldout: Boolean?,
    override val initOutcome: InitOutcome?,
    val totalAmount: Double?,
    @EncodeDefault val currencyCode: String = "USD",
    val placementTag: String?,
    val placementFormat: String,
    val mediator: String,
    val overrideBidFloor: Double? = null,
    val isFallbackAdUnit: Boolean? = null,
    @EncodeDefault val hasUserConsent: Boolean = false,
    @EncodeDefault val doNotSell: Boolean = false,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    @EncodeDefault
    override val eventType: String = "estimatedAdRevenue"
}
