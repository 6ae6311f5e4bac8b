/*
 * Provides the simulated device that both example runs share. run follows a fixed sequence: start
 * the stub backend, publish its URL in ExampleConfig, give the active network internet capability,
 * move the process lifecycle forward, and create and resume the activity. It then polls until
 * done, pauses, waits for the uploaded events to settle, stops, and prints what arrived. The
 * try/finally stops the backend even when polling times out. runMainLooperUntil is the only
 * waiting mechanism, and every callback posted to the main thread runs inside its idle calls.
 */
package com.garsavan.example

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.stubs.backend.StubBackend
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part only, as Android does it for an app: the backend replacement on loopback, a
 * device that is online, the activity and process lifecycle, and the main looper. All behaviour
 * comes from the SDK's own classes.
 */
internal object ExampleHost {

    /**
     * Starts the backend (its events file: `<build.dir>/example-events-<name>.jsonl`), resumes an
     * [activityClass] activity (then [onResumed]), runs the main looper until [isDone], sends the app
     * to the background so the SDK flushes its events, prints what the backend received and stops it.
     */
    fun <A : Activity> run(name: String, activityClass: Class<A>, onResumed: (A) -> Unit = {}, isDone: (A) -> Boolean) {
        val eventsFile = File(System.getProperty("build.dir", "target"), "example-events-$name.jsonl")
        val backend = StubBackend.fromFile(eventsFile = eventsFile).start()
        try {
            // This must happen before the activity is built, because the activity and the Unity
            // caller read customDomain when they initialize.
            ExampleConfig.customDomain = backend.baseUrl
            // Robolectric's default network lacks NET_CAPABILITY_INTERNET; an online device's has it.
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

            // The process lifecycle follows the app's only activity (androidx.startup does not run here).
            val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
            // ON_START comes before setup and ON_RESUME after it, so the process reaches the
            // foreground around its single activity's start.
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
            val controller = Robolectric.buildActivity(activityClass).setup()
            process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            onResumed(controller.get())
            runMainLooperUntil { isDone(controller.get()) }

            controller.pause()
            process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            // The flush is asynchronous: wait until events have arrived and none came for a second.
            var count = -1
            var quietSince = 0L
            runMainLooperUntil {
                val now = System.currentTimeMillis()
                // Every change in count restarts the quiet timer. Example: with 0 events, the wait
                // goes on however long it takes, because count must be above 0; with 5 events and
                // then none for 1000 ms, it ends.
                if (backend.events.size != count) count = backend.events.size.also { quietSince = now }
                count > 0 && now - quietSince >= 1_000
            }
            controller.stop()
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)

            // Each received record carries the event under the key event; the cast throws if a
            // record lacks that key.
            val events = backend.events.map { it["event"] as JsonObject }
            println("[backend] received ${events.size} events: ${events.joinToString { it.type() }}")
            events.forEach { println("[backend]   ${it.type()} ${it.brief()}".trimEnd()) }
            println("[backend] events file: ${backend.eventsFile}")
        } finally {
            backend.stop()
        }
    }

    /** Runs the main looper until [condition] holds, failing after 30 s. */
    private fun runMainLooperUntil(condition: () -> Boolean) {
        // Each pass runs every due main-looper task, then sleeps 10 ms so other threads such as
        // the backend can progress. The deadline is checked before each idle, so a condition that
        // never holds fails with IllegalStateException after 30 s.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "not done after 30 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Events without a string eventType print as ?.
     */
    private fun JsonObject.type(): String = (this["eventType"] as? JsonPrimitive)?.content ?: "?"

    /** The event's telling fields (the device and environment fields every event has are left out). */
    private fun JsonObject.brief(): String =
        SHOWN_FIELDS.mapNotNull { k -> this[k]?.let { "$k=$it" } }.joinToString(" ")

    private val SHOWN_FIELDS = listOf("garsavanUnitySdk", "isHoldout", "settings", "productId", "totalAmount",
        "currencyCode", "status", "customPayload", "mediator", "adFormat", "cpmFloorAdUnitId", "isFilled",
        "winningBidValue", "placementTag", "hasUserConsent")
}
