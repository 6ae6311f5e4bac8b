/*
 * Runs one end-to-end scenario through the SDK and a test backend. Purchases logged offline are
 * persisted when the process pauses, and they are sent once network callbacks report the network
 * available. A batch of ten goes out at once, and events persisted after a second loss of network
 * are delivered by a new EventsApiClient built over the same local storage. Persistence is
 * observed by reading the stored queue string directly.
 */
package com.garsavan.events

import android.net.ConnectivityManager
import com.garsavan.BuildConfig
import com.garsavan.GarsavanSdk
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.eventsOfType
import com.garsavan.testing.SdkTestEnv.waitUntil
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 27: events are batched, kept on disk while offline, and delivered on reconnect or after a restart. */
@RunWith(RobolectricTestRunner::class)
class EventDeliveryJobTest {

    private val cm get() = SdkTestEnv.context.getSystemService(ConnectivityManager::class.java)!!

    private fun products() = backend.eventsOfType("purchase").map { it["productId"]!!.jsonPrimitive.content }

    /**
     * Returns the raw persisted queue, or an empty string when nothing is stored; the checks
     * search it for quoted ids.
     */
    private fun stored(): String = runBlocking { DependencyContainer.localStorage.get(EventsApiClient.PERSISTENCE_KEY, "") }

    /**
     * A backend per test instance, stopped at the end of the scenario.
     */
    private val backend = SdkTestEnv.startBackend()

    private fun purchase(id: String) = GarsavanSdk.analytics.logPurchaseEvent(id, "USD", 1.0, "success", null, null, null)

    @Test
    fun eventsSurviveOfflineReconnectAndRestart() {
        SdkTestEnv.setOnline(false)
        SdkTestEnv.initSdk(SdkTestEnv.config(backend), null)
        listOf("p0", "p1", "p2").forEach(::purchase)
        // Offline: the pause persists the queue instead of sending it.
        SdkTestEnv.pauseProcess()
        // Persisting after the pause is not immediate, so the check polls until all three ids are
        // stored.
        waitUntil { listOf("p0", "p1", "p2").all { "\"$it\"" in stored() } }
        assertTrue(backend.events.isEmpty())

        // Back online: the queue goes out without waiting, and the stored queue is emptied.
        SdkTestEnv.setOnline(true)
        val network = cm.activeNetwork!!
        // Robolectric does not call network callbacks by itself, so every registered callback is
        // told the network is available.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // Waits for both delivery and the removal of the delivered events from storage.
        waitUntil { products().size == 3 && "p0" !in stored() }

        // Ten events make a batch that is sent at once, without a pause.
        repeat(10) { GarsavanSdk.analytics.logCustomEvent("batchItem", null) }
        waitUntil { backend.eventsOfType("batchItem").size == 10 }

        // Offline again, then the process dies: a new client over the same storage sends what was left.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        purchase("p3")
        SdkTestEnv.pauseProcess()
        waitUntil { "\"p3\"" in stored() }
        // Built directly rather than through the SDK, it plays the client of a new process; its
        // construction alone restores p3 and sends it.
        EventsApiClient(
            DependencyContainer.sdkScope, SdkTestEnv.API_KEY, backend.baseUrl, SystemTimeProvider(),
            DependencyContainer.applicationLifecycleObserver, localStorage = DependencyContainer.localStorage,
            appId = SdkTestEnv.APP_ID, sdkVersion = BuildConfig.SDK_VERSION_NAME, userId = "user-1",
        )
        waitUntil { "p3" in products() }
        // Sorting makes the check independent of arrival order, and it shows that each of the four
        // purchases arrived exactly once.
        assertEquals(listOf("p0", "p1", "p2", "p3"), products().sorted())
        backend.stop()
    }
}
