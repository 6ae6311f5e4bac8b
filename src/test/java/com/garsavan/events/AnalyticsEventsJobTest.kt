/*
 * Drives the public analytics API and the Unity bridge against a test backend and checks what
 * arrives there. The checks cover which events are delivered, which are dropped by validation, and
 * how payloads, environment attributes and batch addressing look on the wire. Each test marks the
 * device online before initialising the SDK, so events are sent rather than held for later.
 * Assertions then find events by type or product id instead of assuming a fixed arrival order.
 */
package com.garsavan.events

import com.garsavan.GarsavanSdk
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.awaitEvents
import com.garsavan.testing.SdkTestEnv.eventsOfType
import com.garsavan.testing.SdkTestEnv.text
import com.garsavan.unity_bridge.UnityBridge
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 24–26: analytics events from an app and from Unity reach the backend, validated. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsEventsJobTest {
    companion object {
        /**
         * Lazy and in the companion, so one backend instance serves every test in the class and is
         * started on first use by init.
         */
        private val backend by lazy { SdkTestEnv.startBackend() }
    }

    @Before
    fun init() {
        SdkTestEnv.setOnline()
        // Analytics-only: the first call wires the SDK, later calls answer at once.
        SdkTestEnv.initSdk(SdkTestEnv.config(backend), null)
    }

    @Test
    fun purchaseAndImpressionEventsReachTheBackend() {
        // The arguments in order are product, currency, amount, status, error code, reference id
        // and custom payload, as the assertions read them back; this payload holds a number and a
        // string array, both of which are allowed.
        GarsavanSdk.analytics.logPurchaseEvent("gems_100", "EUR", 4.99, "success", null, "order-1", """{"level":3,"tags":["a","b"]}""")
        // A malformed payload is not an error: the purchase goes out without one.
        GarsavanSdk.analytics.logPurchaseEvent("gems_200", "EUR", 9.99, "failed", "E42", null, "{not json")
        // A nested object fails validation: the purchase is dropped.
        GarsavanSdk.analytics.logPurchaseEvent("gems_300", "EUR", 1.0, "success", null, null, """{"a":{"b":1}}""")
        // The second, third and fifth arguments come back as impressionType, mediator and
        // placement.
        UnityBridge.logImpressionEvent(0.012, "interstitial", "max", "unity", "level_end", """{"ab":"x"}""")

        // The impression was logged last, so once it arrives the dropped purchase would have too.
        backend.awaitEvents("impression")
        // Waits for exactly two purchases and keys them by productId, so the checks don't depend
        // on which arrived first.
        val purchases = backend.awaitEvents("purchase", 2).associateBy { it.text("productId") }
        val first = purchases.getValue("gems_100")
        assertEquals("EUR", first.text("currencyCode"))
        assertEquals(4.99, first["totalAmount"]!!.jsonPrimitive.double, 0.0)
        assertEquals("order-1", first.text("referenceId"))
        // The number 3 in the payload is read through text, which yields its string form "3".
        assertEquals("3", first["customPayload"]!!.jsonObject.text("level"))
        val second = purchases.getValue("gems_200")
        assertEquals("E42", second.text("errorCode"))
        // The unparsable payload is left off the event entirely, not sent as a string or as null.
        assertNull(second["customPayload"])
        // Only two product ids are present, which proves the nested-object purchase never arrived.
        assertEquals(setOf("gems_100", "gems_200"), purchases.keys)

        val impression = backend.eventsOfType("impression").single()
        assertEquals("interstitial", impression.text("impressionType"))
        assertEquals("max", impression.text("mediator"))
        assertEquals("level_end", impression.text("placement"))
        assertEquals(JsonPrimitive("x"), impression["customPayload"]!!.jsonObject["ab"])
        // Environment attributes ride flat on each event; the batch is addressed to this app and user.
        assertEquals("android", impression.text("platform"))
        // backend.events holds records that wrap each event under "event" next to appId and
        // userId; the record is found by equality with the impression object.
        val record = backend.events.first { it["event"] == impression }
        assertEquals(SdkTestEnv.APP_ID, record.text("appId"))
        assertEquals("user-1", record.text("userId"))
    }

    @Test
    fun sessionStartAndInstallEventsReachTheBackend() {
        GarsavanSdk.analytics.logSessionStartEvent("""{"source":"push"}""")
        // A payload that is not a JSON object is left out; the install still goes out.
        UnityBridge.logInstallEvent("[1,2]")

        val session = backend.awaitEvents("sessionStart").single()
        val install = backend.awaitEvents("install").single()
        assertEquals("push", session["customPayload"]!!.jsonObject.text("source"))
        // The install carries an app version even though the caller passed only a payload.
        assertTrue(install.text("appVersion") != null)
        assertNull(install["customPayload"])
    }

    @Test
    fun customAndStateUpdateEventsReachTheBackend() {
        // Event types must be camelCase letters; others are dropped.
        GarsavanSdk.analytics.logCustomEvent("level_complete", null)
        GarsavanSdk.analytics.logCustomEvent("levelComplete", """{"stars":2}""")
        UnityBridge.logCustomEvent("shopOpened", null)
        // State updates need a JSON object; anything else is dropped.
        GarsavanSdk.analytics.logFullStateUpdateEvent("[1,2]")
        GarsavanSdk.analytics.logFullStateUpdateEvent("""{"coins":120,"vip":true}""")
        UnityBridge.logPartialStateUpdateEvent("""{"coins":80}""")
        // Malformed JSON, so this update is dropped; single() below confirms that only the valid
        // partial update arrived.
        UnityBridge.logPartialStateUpdateEvent("{oops")

        val custom = backend.awaitEvents("levelComplete").single()
        backend.awaitEvents("shopOpened")
        val full = backend.awaitEvents("fullStateUpdate").single()
        val partial = backend.awaitEvents("partialStateUpdate").single()
        assertEquals("2", custom["customPayload"]!!.jsonObject.text("stars"))
        assertEquals("true", full["userStateAttributes"]!!.jsonObject.text("vip"))
        assertEquals("80", partial["userStateAttributes"]!!.jsonObject.text("coins"))
        // The snake_case name was rejected, so no event of that type exists on the backend.
        assertTrue(backend.eventsOfType("level_complete").isEmpty())
    }
}
