/*
 * Holds one ad event as a kotlinx.serialization data class. Six fields have no default and must
 * always be given: eventType, eventId, appId, garsavanUnitySdk, eventTime and userId.
 * placementFormat is nullable but also has no default, so constructor calls must still pass it,
 * even if only as null. All other details default to null.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Event(

    @SerialName("eventType") val eventType: String,
    val eventId: String,
    @SerialName("appId") val appId: String,
    val garsavanUnitySdk: String,
    val customPayload: String? = null,
    @SerialName("requestId") val requestId: String? = null,
    @SerialName("placementTag") val placementTag: String? = null,
    @SerialName("sessionId") val sessionId: String? = null,
    @SerialName("cpmFloorAdUnitId") val cpmFloorAdUnitId: String? = null,
    @SerialName("adFormat") val adFormat: String? = null,
    @SerialName("adSource") val adSource: String? = null,
    @SerialName("isFilled") val isFilled: Boolean? = null,
    @SerialName("unfilledReason") val unfilledReason: String? = null,
    @SerialName("winningBidValue") val winningBidValue: Double? = null,
    @SerialName("eventTime") val eventTime: Long,
    @SerialName("userId") val userId: String,
    @SerialName("totalAmount") val totalAmount: Double? = null,
    @SerialName("currencyCode") val currencyCode: String? = null,
    @SerialName("creativeId") val creativeId: String? = null,
    @SerialName("isExternal") val isExternal: Boolean? = null,
    @SerialName("latencyMillis") val latencyMillis: Long? = null,
    @SerialName("message") val message: String? = null,
    @SerialName("isAdReady") val isAdReady: Boolean? = null,
    @SerialName("placementFormat") val placementFormat: String?
) {
    /**
     * Replaces the generated data-class toString with a multi-line, brace-wrapped listing. Values
     * are interpolated unquoted, and null fields print as the word null.
     */
    override fun toString(): String {
        // trimMargin strips each line's leading whitespace through the first "|" and drops the
        // blank first and last lines.
        return """
        |    {
        |      eventType: $eventType,
        |      eventId: $eventId,
        |      appId: $appId,
        |      garsavanUnitySdk: $garsavanUnitySdk,
        |      customPayload: $customPayload,
        |      requestId: $requestId,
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
        |      isExternal: $isExternal,
        |      latencyMillis: $latencyMillis,
        |      message: $message,
        |      isAdReady: $isAdReady
        |      placementFormat: $placementFormat
        |    }
        """.trimMargin()
    }
}
