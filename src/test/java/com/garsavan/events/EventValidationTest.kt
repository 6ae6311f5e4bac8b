/*
 * Unit-tests the pure payload helpers and the serialized batch form, with no Android runtime.
 * validatePayload returns null for a valid payload, or a message naming the prefix and the
 * offending key. correctPayloadStrings shortens long strings, and encoding an EventsRequest
 * flattens each event's environment attributes into the event object. Payloads are built either by
 * parsing JSON text or directly as JsonElement maps.
 */
package com.garsavan.events

import com.garsavan.internal.backend.model.BidResponseEvent
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.backend.model.EventsRequest
import com.garsavan.internal.backend.model.PurchaseEvent
import com.garsavan.internal.backend.model.correctPayloadStrings
import com.garsavan.internal.backend.model.validatePayload
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The payload rules every analytics event passes, and the wire form of a batch. */
class EventValidationTest {

    /**
     * Parses JSON text that must be an object and returns its entries as a map.
     */
    private fun payload(json: String): Map<String, JsonElement> = Json.parseToJsonElement(json).jsonObject

    @Test
    fun payloadRules() {
        // Strings, numbers, booleans, null, empty arrays and arrays of one element type are all
        // valid, and a numeric array may mix whole and decimal numbers.
        assertNull(payload("""{"s":"x","n":1.5,"b":true,"z":null,"e":[],"a":["x","y"],"k":[1,2.5]}""").validatePayload("p"))
        assertEquals("p['o'] contains nested objects which are not allowed", payload("""{"o":{"x":1}}""").validatePayload("p"))
        // The element type is taken from the first element: ["x",1] is judged as a string array
        // and [true,"x"] as a boolean array.
        assertEquals("p['m'] must be an array of strings", payload("""{"m":["x",1]}""").validatePayload("p"))
        assertEquals("p['m'] must be an array of booleans", payload("""{"m":[true,"x"]}""").validatePayload("p"))
        // A first element that is null or an object gives no allowed element type at all.
        assertEquals("p['m'] has illegal array type", payload("""{"m":[null,1]}""").validatePayload("p"))
        assertEquals("p['m'] has illegal array type", payload("""{"m":[{"x":1}]}""").validatePayload("p"))
        // 101 elements is over the 100-element limit.
        assertEquals("p['m'] has more than 100 elements", mapOf("m" to JsonArray(List(101) { JsonPrimitive(it) })).validatePayload("p"))
        val hundred = (1..100).associate { "k$it" to JsonPrimitive(it) }
        assertNull(hundred.validatePayload("p"))
        // Exactly 100 keys pass; adding k0 makes 101 and fails, even though its value is null.
        assertEquals("p has more than 100 properties", (hundred + ("k0" to JsonNull)).validatePayload("p"))
    }

    @Test
    fun longStringsAreTruncatedAndOthersKept() {
        val long = "x".repeat(250)
        val number = JsonPrimitive(12)
        val corrected = mapOf(
            "s" to JsonPrimitive(long),
            "ok" to JsonPrimitive("x".repeat(200)),
            "a" to JsonArray(listOf(JsonPrimitive("short"), JsonPrimitive(long))),
            "n" to number,
        ).correctPayloadStrings("purchase")
        // A 250-character string keeps its first 200 characters plus the marker, while a string of
        // exactly 200 is kept as it is.
        assertEquals("x".repeat(200) + "...[truncated]", corrected.getValue("s").jsonPrimitive.content)
        assertEquals("x".repeat(200), corrected.getValue("ok").jsonPrimitive.content)
        // Strings inside arrays are cut the same way, element by element.
        assertEquals(listOf("short", "x".repeat(200) + "...[truncated]"), corrected.getValue("a").jsonArray.map { it.jsonPrimitive.content })
        // Non-string values come back as the very same instance.
        assertSame(number, corrected.getValue("n"))
    }

    @Test
    fun batchFlattensAttributesAndKeepsTheAdvertisingIdOnlyOnAnalyticsEvents() {
        // Positional arguments: "gaid-1" reappears as gaid, "DE" as country and 3 as sessionCount
        // in the encoded events.
        val attrs = EnvironmentAttributes(
            "1.0", "2.5.3", null, "android", "15", "b1", "Pixel", null, "phone", 4096, "en_US", "UTC",
            "DE", "gaid-1", null, 3, 60,
        )
        val purchase = PurchaseEvent("e1", "app", 1L, "u", "gems", "EUR", 1.0, "success", environmentAttributes = attrs)
        val bid = BidResponseEvent(
            "e2", "app", 1L, "u", "r", null, "unit", "INTER", null, null, null, false, null,
            isFilled = true, winningBidValue = 0.5, latencyMillis = 10, placementFormat = "INTER", unfilledReason = null,
            placementTag = null, mediator = "max", environmentAttributes = attrs,
        )
        val events = Json.encodeToJsonElement(EventsRequest.serializer(), EventsRequest(listOf(purchase, bid)))
            .jsonObject.getValue("events").jsonArray.map { it.jsonObject }

        val (p, b) = events
        assertEquals("purchase", p.getValue("eventType").jsonPrimitive.content)
        assertEquals("gaid-1", p.getValue("gaid").jsonPrimitive.content)
        assertEquals("3", p.getValue("sessionCount").jsonPrimitive.content)
        // The attributes appear as top-level keys of the event, not as a nested object.
        assertFalse(p.containsKey("environmentAttributes"))
        // Null fields are left out rather than sent as null.
        assertFalse(p.containsKey("errorCode") || p.containsKey("garsavanUnitySdk"))
        assertEquals("bidResponse", b.getValue("eventType").jsonPrimitive.content)
        // The same attributes give the purchase a gaid but leave it off the bid response.
        assertFalse(b.containsKey("gaid"))
        assertEquals("DE", b.getValue("country").jsonPrimitive.content)
        // USD is present although no constructor argument here names a currency.
        assertEquals("USD", b.getValue("currencyCode").jsonPrimitive.content)
        assertTrue(b.getValue("isFilled").jsonPrimitive.content.toBoolean())
    }
}
