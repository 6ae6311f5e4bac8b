/*
 * Implements the public analytics interface by starting one coroutine on the injected scope for
 * each call and handing the arguments to logging extension functions on EventRepository. JSON
 * strings from the caller are parsed into maps inside that coroutine, so every log method returns
 * at once without waiting for parsing or the repository. If an optional custom payload can't be
 * parsed, the event is still logged with a null payload. If a state-update payload can't be
 * parsed, the event is dropped and a warning is logged instead. Calls are not awaited, so their
 * order of arrival at the repository depends on the scope's dispatcher.
 */
package com.garsavan.internal

import com.garsavan.GarsavanAnalytics
import com.garsavan.ads.internal.repository.logCustomEvent
import com.garsavan.ads.internal.repository.logFullStateUpdateEvent
import com.garsavan.ads.internal.repository.logImpressionEvent
import com.garsavan.ads.internal.repository.logInstallEvent
import com.garsavan.ads.internal.repository.logPartialStateUpdateEvent
import com.garsavan.ads.internal.repository.logPurchaseEvent
import com.garsavan.ads.internal.repository.logSessionStartEvent
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

internal class AnalyticsImpl(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
) : GarsavanAnalytics {
    // Returns null for blank input or anything that is not a JSON object.
    private fun parseJsonMap(json: String?): Map<String, JsonElement>? {
        // An empty or whitespace-only string, such as "   ", returns null here without attempting
        // a parse.
        if (json.isNullOrBlank()) return null
        // runCatching catches both malformed text and jsonObject rejecting a valid non-object, so
        // "[1,2]" or "42" yields null rather than throwing.
        return runCatching {
            Json.parseToJsonElement(json).jsonObject
        }.getOrNull()
    }

    override fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?,
    ) {
        // Fire-and-forget. An exception thrown by the repository goes to the scope's handling and
        // is not seen by the caller of logPurchaseEvent.
        scope.launch {
            eventRepository.logPurchaseEvent(
                productId = productId,
                currencyCode = currencyCode,
                totalAmount = totalAmount,
                status = status,
                errorCode = errorCode,
                referenceId = referenceId,
                customPayload = parseJsonMap(customPayloadJson),
            )
        }
    }

    override fun logSessionStartEvent(customPayloadJson: String?) {
        scope.launch {
            // A custom payload that fails to parse becomes null, so the session event is still
            // recorded, just without a payload.
            eventRepository.logSessionStartEvent(parseJsonMap(customPayloadJson))
        }
    }

    override fun logInstallEvent(customPayloadJson: String?) {
        scope.launch {
            eventRepository.logInstallEvent(parseJsonMap(customPayloadJson))
        }
    }

    override fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?,
    ) {
        scope.launch {
            eventRepository.logImpressionEvent(
                value = value,
                type = type,
                mediator = mediator,
                source = source,
                placement = placement,
                customPayload = parseJsonMap(customPayloadJson),
            )
        }
    }

    override fun logCustomEvent(eventType: String, customPayloadJson: String?) {
        scope.launch {
            eventRepository.logCustomEvent(
                eventType = eventType,
                customPayload = parseJsonMap(customPayloadJson),
            )
        }
    }

    override fun logFullStateUpdateEvent(userStateAttributesJson: String) {
        scope.launch {
            // Unlike the custom payloads, this attributes map is required, so a parse failure is
            // not replaced with null or an empty map.
            val map = parseJsonMap(userStateAttributesJson)
            if (map != null) {
                eventRepository.logFullStateUpdateEvent(map)
            } else {
                GarsavanLogger.warn(
                    TAG,
                    "logFullStateUpdateEvent: failed to parse" +
                    " userStateAttributesJson='$userStateAttributesJson', event dropped",
                )
            }
        }
    }

    override fun logPartialStateUpdateEvent(userStateAttributesJson: String) {
        scope.launch {
            // Follows the same rule as the full update: if the JSON does not parse to an object,
            // nothing reaches the repository.
            val map = parseJsonMap(userStateAttributesJson)
            if (map != null) {
                eventRepository.logPartialStateUpdateEvent(map)
            } else {
                GarsavanLogger.warn(
                    TAG,
                    "logPartialStateUpdateEvent: failed to parse" +
                    " userStateAttributesJson='$userStateAttributesJson', event dropped",
                )
            }
        }
    }

    companion object {
        /**
         * Used only as the tag for the two dropped-event warnings.
         */
        private const val TAG: String = "GarsavanAnalyticsImpl"
    }
}
