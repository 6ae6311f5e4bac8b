/*
 * Defines one kind of event record that kotlinx.serialization can encode and decode, with the five
 * identity fields overridden from BaseEvent and a long list of optional ad-related attributes. The
 * environmentAttributes property is marked transient, so it travels with the object in memory but
 * is never written out, and it comes back as null after decoding. The hand-written toString prints
 * the serialized fields as a readable block.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The class-level SerialName sets "Event" as this class's serial name, which is the discriminator
 * value in polymorphic encoding. placementFormat and platform have no defaults, so callers must
 * pass them. Under default Json settings, decoded input must also contain these keys, while the
 * defaulted fields may be absent.
 */
@Serializable
@SerialName("Event")
internal data class Event(
    override val eventType: String,
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val garsavanUnitySdk: String,
    val customPayload: String? = null,
    @SerialName("requestId") val requestId: String? = null,
    @SerialName("adLoadId") val adLoadId: String? = null,
    @SerialName("placementTag") val placementTag: String? = null,
    @SerialName("sessionId") val sessionId: String? = null,
    @SerialName("cpmFloorAdUnitId") val cpmFloorAdUnitId: String? = null,
    @SerialName("adFormat") val adFormat: String? = null,
    @SerialName("adSource") val adSource: String? = null,
    @SerialName("isFilled") val isFilled: Boolean? = null,
    @SerialName("unfilledReason") val unfilledReason: String? = null,
    @SerialName("winningBidValue") val winningBidValue: Double? = null,
    @SerialName("totalAmount") val totalAmount: Double? = null,
    @SerialName("currencyCode") val currencyCode: String? = null,
    @SerialName("creativeId") val creativeId: String? = null,
    @SerialName("isHoldout") val isHoldout: Boolean? = null,
    @SerialName("isInitSuccess") val isInitSuccess: Boolean? = null,
    @SerialName("latencyMillis") val latencyMillis: Long? = null,
    @SerialName("message") val message: String? = null,
    @SerialName("isAdReady") val isAdReady: Boolean? = null,
    @SerialName("placementFormat") val placementFormat: String?,
    @SerialName("platform") val platform: String,
    @SerialName("mediatorCountryCode") val mediatorCountryCode: String? = null,
    @Transient override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {

    // This replaces the data-class toString and omits environmentAttributes. eventTime and userId
    // are printed after winningBidValue, not in constructor order. Null fields print as the text
    // null.
    override fun toString(): String {
        // trimMargin strips each line up to and including the bar and drops the blank first and
        // last lines, so the output starts with four spaces and then the opening brace.
        return """
        |    {
        |      eventType: $eventType,
        |      eventId: $eventId,
        |      appId: $appId,
        |      garsavanUnitySdk: $garsavanUnitySdk,
        |      customPayload: $customPayload,
        |      requestId: $requestId,
        |      adLoadId: $adLoadId,
        |      placementTag: $placementTag,
        |      sessionId: $sessionId,
        |      cpmFloorAdUnitId: $cpmFloorAdUnitId,
        |      adFormat: $adFormat,
        |      adSource: $adSource,
        |      isFilled: $isFilled,
        |      unfilledReason: $unfilledReason,
        |      winningBidValue: $winningBidValue,
        |      eventTime: $eventTime,
        |      userId: $userId,
        |      totalAmount: $totalAmount,
        |      currencyCode: $currencyCode,
        |      creativeId: $creativeId,
        |      isHoldout: $isHoldout,
        |      isInitSuccess: $isInitSuccess,
        |      latencyMillis: $latencyMillis,
        |      message: $message,
        |      isAdReady: $isAdReady,
        |      placementFormat: $placementFormat,
        |      platform: $platform,
        |      mediatorCountryCode: $mediatorCountryCode
        |    }
        """.trimMargin()
    }
}
