/*
 * Sets up what the SDK talks to in a test and waits on it. The usual order is startBackend,
 * setOnline, initSdk and then the await helpers. All of the waiting rests on waitUntil, which
 * idles the main looper and sleeps until a condition holds. flushUntil adds a pause of the process
 * lifecycle at most every 500 ms, so the SDK keeps sending its queue, and the JsonObject
 * extensions read posted events as text. Clock is a TimeProvider that a test moves by hand.
 */
package com.garsavan.testing

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanInitResponse
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.model.ConfigDeviceInfo
import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.service.TimeProvider
import com.garsavan.stubs.backend.BackendSettings
import com.garsavan.stubs.backend.StubBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI

/**
 * The host side of a test: the backend replacement on loopback, a device that is online, the main
 * looper, and the process going to the background. Each test class runs in its own JVM (surefire
 * reuseForks=false), so the SDK's process-wide state starts fresh per class.
 */
object SdkTestEnv {
    const val APP_ID = "demo-app"
    const val API_KEY = "demo-api-key"

    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the backend replacement ([settings], on [requestedPort] or a free one, each request line
     * to [log]) and makes one config call to it: the first HTTP call of a JVM loads Ktor and OkHttp,
     * which on a busy host can take longer than the SDK's 5 s init bound.
     * Traffic to any other host goes to a dead proxy, so the SDK's remote debug log stays local.
     */
    fun startBackend(
        settings: BackendSettings = BackendSettings.load(File("stubs/backend/settings.json")),
        requestedPort: Int = 0,
        log: (String) -> Unit = {},
    ): StubBackend {
        // Each call gets its own temporary events file.
        val backend = StubBackend(settings, File.createTempFile("backend-events", ".jsonl"), requestedPort, log).start()
        keepTrafficOnLoopback()
        runBlocking {
            ConfigApiClient(API_KEY, APP_ID, backend.baseUrl)
                .fetchInit(ConfigInitRequest("warm-up", ConfigDeviceInfo("UTC", "en-US", "0")))
        }
        return backend
    }

    /**
     * Port 0 lets the OS pick a free loopback port; the socket closes at once, leaving a port that
     * nothing listens on.
     */
    fun freeLoopbackPort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    /** Failure paths post diagnostics to a remote host: a dead proxy keeps them on this machine. */
    fun keepTrafficOnLoopback() {
        val dead = InetSocketAddress(InetAddress.getLoopbackAddress(), freeLoopbackPort())
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) =
                if (uri.host == "127.0.0.1") listOf(Proxy.NO_PROXY) else listOf(Proxy(Proxy.Type.HTTP, dead))

            // Nothing to record here; the refused connection already fails the request in its
            // caller.
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
    }

    /** Robolectric's default network lacks NET_CAPABILITY_INTERNET; a real device's has it. */
    fun setOnline(online: Boolean = true) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // A fresh set every call, so setOnline(false) replaces the earlier set with one that lacks
        // INTERNET.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * With no backend, parameters is null rather than an empty map; otherwise customDomain points
     * the SDK at the backend's baseUrl.
     */
    fun config(backend: StubBackend?, userId: String? = "user-1", appId: String = APP_ID, apiKey: String = API_KEY) =
        GarsavanInitConfig(apiKey, appId, userId, backend?.let { mapOf("customDomain" to it.baseUrl) })

    fun mediation(type: GarsavanMediationType = GarsavanMediationType.MAX) = GarsavanMediationInfo(type, "mediation-key")

    /** Initializes the SDK the way an app does and waits for its callback. */
    fun initSdk(config: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo?): GarsavanInitResponse {
        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(context, config, mediationInfo) { response = it }
        // waitUntil idles the main looper, so a callback posted there gets to run.
        waitUntil { response != null }
        return response!!
    }

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // Checked before each idle: a condition that is already true returns without touching
            // the looper, and a passed deadline throws IllegalStateException.
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
            shadowOf(Looper.getMainLooper()).idle()
            // Gives background threads time to post more work before the next idle.
            Thread.sleep(10)
        }
    }

    /** The app goes to the background: the SDK persists and flushes its event queue. */
    fun pauseProcess() {
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Idles first so work already posted to the main looper runs before the lifecycle changes.
        shadowOf(Looper.getMainLooper()).idle()
        // Raising ON_RESUME first makes every call a RESUMED-to-STARTED move, so observers get
        // ON_PAUSE each time, not just the first time.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    /** The events of [type] the backend has received, each as posted. */
    fun StubBackend.eventsOfType(type: String): List<JsonObject> =
        events.map { it["event"]!!.jsonObject }.filter { it["eventType"]?.jsonPrimitive?.content == type }

    /**
     * Flushes the SDK's queue (again every 500 ms, for events still on their way into it) until
     * [condition] holds.
     */
    fun flushUntil(condition: () -> Boolean) {
        var lastPause = 0L
        waitUntil {
            // With waitUntil checking about every 10 ms, a pause happens roughly once every 50
            // checks.
            if (System.currentTimeMillis() - lastPause > 500) {
                pauseProcess()
                lastPause = System.currentTimeMillis()
            }
            condition()
        }
    }

    /** Flushes until the backend has [count] events of [type]; returns them. */
    fun StubBackend.awaitEvents(type: String, count: Int = 1): List<JsonObject> {
        flushUntil { eventsOfType(type).size >= count }
        // May return more than count events.
        return eventsOfType(type)
    }

    /** Flushes until the backend has an event of [type] that [match]es; returns the first. */
    fun StubBackend.awaitEvent(type: String, match: (JsonObject) -> Boolean): JsonObject {
        flushUntil { eventsOfType(type).any(match) }
        return eventsOfType(type).first(match)
    }

    /** The one event of [type] for [adUnitId] that reached the backend. */
    fun StubBackend.sent(type: String, adUnitId: String): JsonObject {
        val forUnit = { event: JsonObject -> event.text("cpmFloorAdUnitId") == adUnitId }
        awaitEvent(type, forUnit)
        // awaitEvent waits for a single match; single then throws if the unit sent the type more
        // than once.
        return eventsOfType(type).single(forUnit)
    }

    /** A field of an event as text; null where it is missing, JSON null or not a primitive. */
    fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    /** The fields [keys] of an event as text, in that order. */
    fun JsonObject.values(vararg keys: String) = keys.map { text(it) }

    /** A full-screen activity without an action bar, like Unity's. */
    fun unityActivity(): Activity = Robolectric.buildActivity(Activity::class.java)
        .apply { get().setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen) }
        .setup().get()
}

/** A clock that moves only when the test sets [now]. */
class Clock(@Volatile var now: Long) : TimeProvider {
    /**
     * Returns the value the test last set; volatile so any reading thread sees the latest value.
     */
    override fun currentTimeMillis() = now
}
