// Jobs 1-9: SDK initialization as an app or a Unity game starts it. Each class runs in its own JVM,
// so each starts the SDK once, its own way.
package com.garsavan

import android.net.Uri
import android.os.Looper
import android.util.Log
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.initialization.InitializationType
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.stubs.backend.StubBackend
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.awaitEvents
import com.garsavan.testing.SdkTestEnv.context
import com.garsavan.testing.SdkTestEnv.waitUntil
import com.garsavan.testing.activity
import com.garsavan.unity_bridge.UnityBridge
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.unity3d.mediation.LevelPlay
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** Jobs 1, 6 and 7: initialize with MAX, a custom backend domain and the CMP flow settings. */
@RunWith(RobolectricTestRunner::class)
class InitMaxTest {
    /**
     * JUnit builds a new test instance for every method, so the one-time init state lives in the
     * companion and survives between this class's tests.
     */
    companion object {
        /**
         * Filled by the backend's log callback while the tests read it; the copy-on-write list
         * allows adds while another thread iterates.
         */
        private val requests = CopyOnWriteArrayList<String>()
        /**
         * Lazy, so the backend starts on first use in initOnce and is then shared by every test of
         * the class.
         */
        private val backend by lazy { SdkTestEnv.startBackend(log = { requests += it }) }
        /**
         * Null until the first init answer arrives; it also marks that initOnce has already run.
         */
        private var response: GarsavanInitResponse? = null
        private var answeredOnMain = false
        /**
         * Each CMP completion appends its value; the expected content is a single null.
         */
        private val cmpResults = CopyOnWriteArrayList<String?>()
    }

    /**
     * Runs before each test: the online call repeats every time, but the initialization happens
     * only once.
     */
    @Before
    fun initOnce() {
        SdkTestEnv.setOnline()
        if (response != null) return
        // The domain as a user may type it: upper-case scheme and a trailing slash.
        val config = GarsavanInitConfig(SdkTestEnv.API_KEY, SdkTestEnv.APP_ID, "user-1",
            mapOf("customDomain" to backend.baseUrl.uppercase() + "/"))
        // These values are read back from MAX's terms and privacy flow settings in
        // cmpFlowSettingsReachMaxAndCompletionIsReported.
        val cmp = GarsavanCmpFlowSettings(true, true, "https://example.com/privacy", "https://example.com/terms",
            ConsentFlowUserGeography.GDPR)
        // From an Activity, as an app's screen starts it.
        GarsavanSdk.initialize(activity, config, SdkTestEnv.mediation(), {
            // True only when the answer callback runs on the main looper's thread.
            answeredOnMain = Looper.myLooper() == Looper.getMainLooper()
            response = it
        }, cmp) { cmpResults += it }
        // Blocks until the answer is in, so every test starts from a finished initialization.
        waitUntil { response != null }
    }

    @Test
    fun initializesMaxAndAnswersOnTheMainThread() {
        // Expects a trial user with the user id from the config.
        assertEquals(GarsavanInitResponse(GarsavanSmartFloors(GarsavanUserGroup.TRIAL), "user-1"), response)
        assertTrue(answeredOnMain)
        val max = AppLovinSdk.getInstance(context)
        // The MAX SDK must be started with the mediation key and the app's user id.
        assertTrue(max.isInitialized)
        assertEquals("mediation-key", max.sdkKey)
        assertEquals("user-1", max.settings.userIdentifier)
        // NORMAL, as opposed to the HOLDOUT state that the backend-down and Unity tests expect.
        assertEquals(InitializationType.NORMAL, GarsavanAds.initializationState.value)
        backend.awaitEvents("sdkInitializeAttempt")
        // single() throws unless exactly one completed event arrived, so a duplicate init report
        // fails the test.
        val completed = backend.awaitEvents("sdkInitializeCompleted").single()
        assertEquals("fresh", completed["initOutcome"]!!.jsonPrimitive.content)
        assertFalse(completed["isHoldout"]!!.jsonPrimitive.boolean)
        // The event's settings carry the number of registered interstitial ad units.
        assertEquals(3, completed["settings"]!!.jsonObject["adUnitsRegistered"]!!.jsonObject["interstitial"]!!.jsonPrimitive.int)
        // A later initialize answers at once with the same floors, without a new config call.
        val initCalls = requests.count { "/init ->" in it }
        // The callback must run before initialize returns, or again!! throws.
        var again: GarsavanInitResponse? = null
        GarsavanSdk.initialize(context, SdkTestEnv.config(backend), SdkTestEnv.mediation()) { again = it }
        // assertSame requires the very same floors object, not an equal copy.
        assertSame(response!!.smartFloors, again!!.smartFloors)
        // The second initialize leaves the count of init calls unchanged.
        assertEquals(initCalls, requests.count { "/init ->" in it })
    }

    @Test
    fun everyBackendCallGoesToTheCustomDomain() {
        // The mixed-case scheme and the trailing slash given in initOnce are gone.
        assertEquals(backend.baseUrl, DependencyContainer.baseEndpoint)
        backend.awaitEvents("sdkInitializeCompleted")
        // The background refresh after init fetches the strategy for the next start.
        waitUntil { requests.any { "/fetchStrategy -> 200" in it } && requests.any { "/ingest/v1/events -> 200" in it } }
        val calls = requests.filter { it.startsWith("POST ") }
        // A log line such as "POST /ingest/v1/events -> 200 ..." yields "/ingest/v1/events", the
        // text after "POST " and before " ->".
        val paths = calls.map { it.substringAfter("POST ").substringBefore(" ->") }.toSet()
        // Exactly these three paths, all under the custom domain; a call to any other path breaks
        // the set.
        assertEquals(setOf("/smartfloors/v1/apps/demo-app/init", "/smartfloors/v1/apps/demo-app/fetchStrategy",
            "/ingest/v1/events"), paths)
        // The failure message lists every call, so a failing run shows which call got another
        // status.
        assertTrue(calls.toString(), calls.all { " -> 200 " in it })
    }

    @Test
    fun cmpFlowSettingsReachMaxAndCompletionIsReported() {
        val flow = AppLovinSdk.getInstance(context).settings.termsAndPrivacyPolicyFlowSettings
        // Both flags set true in initOnce must reach MAX.
        assertTrue(flow.isEnabled && flow.showsTermsAndPrivacyPolicyAlertInGdpr)
        assertEquals(Uri.parse("https://example.com/privacy"), flow.privacyPolicyUri)
        assertEquals(Uri.parse("https://example.com/terms"), flow.termsOfServiceUri)
        assertEquals(ConsentFlowUserGeography.GDPR, flow.debugUserGeography)
        waitUntil { cmpResults.isNotEmpty() }
        // Exactly one CMP callback, carrying null.
        assertEquals(listOf<String?>(null), cmpResults.toList())
    }

    @Test
    fun cmpForAnExistingUserRunsFromTheActivityThatInitialized() {
        // A sentinel other than null, so waitUntil keeps waiting until the callback delivers its
        // null.
        var completed: String? = "not called"
        GarsavanSdk.ads.Max.showCmpForExistingUserWithCallback { completed = it }
        waitUntil { completed == null }
        // The CMP is shown exactly once for the existing user.
        assertEquals(1, AppLovinSdk.getInstance(context).cmpService.showCount)
    }
}

/** Job 2: initialize with LevelPlay mediation. */
@RunWith(RobolectricTestRunner::class)
class InitLevelPlayTest {

    @Test
    fun initializesLevelPlayAndDropsTheMaxOnlyCmpSettings() {
        SdkTestEnv.setOnline()
        // A fresh backend, local to this test.
        val backend = SdkTestEnv.startBackend()
        // An app id and key separate from the MAX test, so the config answer differs.
        val config = SdkTestEnv.config(backend, appId = "demo-app-levelplay", apiKey = "demo-levelplay-key")
        var response: GarsavanInitResponse? = null
        var cmpCompleted = false
        // CMP settings are passed even though only MAX uses them; the last assertion checks that
        // they were dropped.
        GarsavanSdk.initialize(context, config, SdkTestEnv.mediation(GarsavanMediationType.LevelPlay), { response = it },
            GarsavanCmpFlowSettings(enabled = true)) { cmpCompleted = true }
        waitUntil { response != null }

        assertEquals(GarsavanInitResponse(GarsavanSmartFloors(GarsavanUserGroup.TRIAL), "user-1"), response)
        // LevelPlay's recorded init request carries the mediation key and the user id.
        assertEquals("mediation-key", LevelPlay.initRequest!!.appKey)
        assertEquals("user-1", LevelPlay.initRequest!!.userId)
        val completed = backend.awaitEvents("sdkInitializeCompleted").single()
        assertEquals("fresh", completed["initOutcome"]!!.jsonPrimitive.content)
        // This app's init answer has a LevelPlay block only: it is the one reported.
        val settings = completed["settings"]!!.jsonObject
        // The settings object reports backToBackHighCpm as false and two registered rewarded
        // units.
        assertFalse(settings["backToBackHighCpm"]!!.jsonPrimitive.boolean)
        assertEquals(2, settings["adUnitsRegistered"]!!.jsonObject["rewarded"]!!.jsonPrimitive.int)
        val max = AppLovinSdk.getInstance(context)
        // One assertion covers three facts: MAX was not started, its CMP flow was not enabled, and
        // the CMP callback never ran.
        assertFalse(max.isInitialized || max.settings.termsAndPrivacyPolicyFlowSettings.isEnabled || cmpCompleted)
    }
}

/** Job 3: initialize without mediation. */
@RunWith(RobolectricTestRunner::class)
class InitAnalyticsOnlyTest {

    @Test
    fun answersAtOnceWithoutFloorsKeepsAdsClosedAndSendsAnalytics() {
        SdkTestEnv.setOnline()
        // Collects every request line the backend logs, for the path check at the end.
        val requests = CopyOnWriteArrayList<String>()
        val backend = SdkTestEnv.startBackend(log = { requests += it })
        // The warm-up's config call is not the SDK's.
        requests.clear()
        var response: GarsavanInitResponse? = null
        // A null mediation argument starts the SDK for analytics only.
        GarsavanSdk.initialize(context, SdkTestEnv.config(backend), null) { response = it }

        // Answered on the calling thread, before any looper runs.
        assertEquals(GarsavanInitResponse(null, "user-1"), response)
        // The state is NORMAL even without mediation.
        assertEquals(InitializationType.NORMAL, GarsavanAds.initializationState.value)
        // The ads accessor throws, and its message points at GarsavanMediationInfo.
        val error = assertThrows(IllegalStateException::class.java) { GarsavanSdk.ads }
        assertTrue(error.message!!.contains("GarsavanMediationInfo"))
        // The custom payload goes in as a JSON string and comes back in the event as an object,
        // where the number 3 reads back as the content "3".
        GarsavanSdk.analytics.logSessionStartEvent("""{"level":3}""")
        val event = backend.awaitEvents("sessionStart").single()
        assertEquals("3", event["customPayload"]!!.jsonObject["level"]!!.jsonPrimitive.content)
        // No request path contains /smartfloors/, so no floors config call was made.
        assertTrue(requests.toString(), requests.none { "/smartfloors/" in it })
    }
}

/** Job 4: the backend is down at init. */
@RunWith(RobolectricTestRunner::class)
class InitBackendDownTest {

    @Test
    fun forcesHoldoutAnswersAndDeliversTheInitEventsOnceTheBackendIsUp() {
        SdkTestEnv.setOnline()
        SdkTestEnv.keepTrafficOnLoopback()
        // A free loopback port with no server behind it makes every backend call fail until
        // startBackend binds that port further down.
        val port = SdkTestEnv.freeLoopbackPort()
        val config = GarsavanInitConfig(SdkTestEnv.API_KEY, SdkTestEnv.APP_ID, "user-1",
            mapOf("customDomain" to "http://127.0.0.1:$port"))

        // initSdk hands back the answer directly instead of through a callback.
        val response = SdkTestEnv.initSdk(config, SdkTestEnv.mediation())

        // Holdout with isForcedHoldout set, which matches the force_holdout outcome checked at the
        // end.
        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isForcedHoldout = true), response.smartFloors)
        assertEquals(InitializationType.HOLDOUT, GarsavanAds.initializationState.value)
        // Mediation still starts, so holdout ads can load.
        assertTrue(AppLovinSdk.getInstance(context).isInitialized)
        // Flushes fail while the backend is down; the events stay queued and on disk.
        SdkTestEnv.flushUntil {
            runBlocking { DependencyContainer.localStorage.get(EventsApiClient.PERSISTENCE_KEY, "") }
                .contains("sdkInitializeCompleted")
        }
        // Binding the same port brings the backend up at the address the SDK already uses.
        val backend = SdkTestEnv.startBackend(requestedPort = port)
        val completed = backend.awaitEvents("sdkInitializeCompleted").single()
        assertEquals("force_holdout", completed["initOutcome"]!!.jsonPrimitive.content)
        assertTrue(completed["isHoldout"]!!.jsonPrimitive.boolean)
        // The failed flushes must not duplicate the attempt event.
        assertEquals(1, backend.awaitEvents("sdkInitializeAttempt").size)
    }
}

/** Job 4: the backend answers too late at init, and the last session left a config in the cache. */
@RunWith(RobolectricTestRunner::class)
class InitSlowBackendTest {

    @Test
    fun usesTheCachedConfigAndReportsTheTimeout() {
        SdkTestEnv.setOnline()
        val backend = SdkTestEnv.startBackend()
        // Holds the init answer for 6 s; the test expects didTimeout, so that delay has to outlast
        // the SDK's wait for init.
        val front = BackendFront(backend, initDelayMs = 6_000)
        val config = GarsavanInitConfig(SdkTestEnv.API_KEY, SdkTestEnv.APP_ID, "user-1", mapOf("customDomain" to front.url))
        // An analytics-only start opens the SDK's storage, where the last session's config goes.
        GarsavanSdk.initialize(context, config, null, null)
        // The cached init answer is not in holdout and has an empty applovin block.
        val cachedInit = Json.decodeFromString<ConfigInitResponse>("""{"inHoldout":false,"applovin":{}}""")
        // One interstitial unit; its other AdUnit fields take their defaults.
        val cachedStrategy = Json.decodeFromString<FetchStrategyResponse>(
            """{"adUnits":{"interstitial":[{"adUnitId":"cached-inter","bidFloor":3.0}]}}""")
        // Keyed by user-1, the user id of the config above.
        val cache = ConfigCache(DependencyContainer.localStorage, DependencyContainer.timeProvider, "user-1")
        // cached-request is the request id the strategy must report after init.
        runBlocking { cache.save(cachedInit, cachedStrategy, "cached-request") }
        val savedAt = runBlocking { cache.get()!!.timestamp }

        // The slow answer makes init fall back to the cache saved above.
        val response = SdkTestEnv.initSdk(config, SdkTestEnv.mediation())

        // Trial floors, because the cached answer is not in holdout.
        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL), response.smartFloors)
        assertEquals("cached-request", DependencyContainer.configRepository.strategy!!.requestId)
        // The cached ad unit made it into the active strategy.
        assertTrue(DependencyContainer.configRepository.strategy!!.interstitial.adUnits.any { it.adUnitId == "cached-inter" })
        val completed = backend.awaitEvents("sdkInitializeCompleted").single()
        assertEquals("cache", completed["initOutcome"]!!.jsonPrimitive.content)
        assertTrue(completed["didTimeout"]!!.jsonPrimitive.boolean)
        // The saved timestamp is compared as text with the event's storedDataTimestamp.
        assertEquals(savedAt.toString(), completed["storedDataTimestamp"]!!.jsonPrimitive.content)
    }
}

/** Job 5: bad init input. */
@RunWith(RobolectricTestRunner::class)
class InitBadInputTest {

    @Test
    fun rejectsEmptyCredentialsBeforeAnyStateAndKeepsTheDefaultEndpointForABadDomain() {
        // Logging is switched on so the invalid-domain error reaches ShadowLog for the last
        // assertion.
        GarsavanLogger.enableLogs = true
        var answered = false
        // First an empty API key, then an empty app id.
        for (config in listOf(GarsavanInitConfig("", SdkTestEnv.APP_ID), GarsavanInitConfig(SdkTestEnv.API_KEY, ""))) {
            assertThrows(IllegalArgumentException::class.java) {
                GarsavanSdk.initialize(context, config, SdkTestEnv.mediation()) { answered = true }
            }
        }
        // Neither rejected call ran the answer callback.
        assertFalse(answered)
        // analytics still throws, so the rejected calls left no SDK state behind.
        assertThrows(IllegalStateException::class.java) { GarsavanSdk.analytics }

        // Offline here, so nothing is sent to the default endpoint.
        GarsavanSdk.initialize(context, GarsavanInitConfig(SdkTestEnv.API_KEY, SdkTestEnv.APP_ID, "user-1",
            mapOf("customDomain" to "https://backend.example.com/v1")), null) { answered = true }
        // Answered before initialize returned, since this start has no mediation.
        assertTrue(answered)
        assertEquals("https://api-gateway.prod.example", DependencyContainer.baseEndpoint)
        // An ERROR log names the invalid custom domain and mentions the path.
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && "Invalid custom domain" in it.msg && "path" in it.msg })
    }
}

/** Job 8: the legacy entry `Garsavan.initialize`, then a second initialize that brings mediation. */
@RunWith(RobolectricTestRunner::class)
class LegacyInitTest {
    companion object {
        /**
         * Started lazily on the first legacy init and shared by both tests.
         */
        private val backend by lazy { SdkTestEnv.startBackend() }
        private var legacyResponse: GarsavanInitResponse? = null
    }

    @Before
    fun legacyInitOnce() {
        SdkTestEnv.setOnline()
        // The legacy entry takes the config before the context and has no mediation argument; the
        // guard keeps it to one call per class.
        if (legacyResponse == null) Garsavan.initialize(SdkTestEnv.config(backend), context) { legacyResponse = it }
    }

    @Test
    fun legacyEntryInitializesTheSdk() {
        // No floors, because the legacy start has no mediation.
        assertEquals(GarsavanInitResponse(null, "user-1"), legacyResponse)
        assertEquals(InitializationType.NORMAL, GarsavanAds.initializationState.value)
        GarsavanSdk.analytics.logInstallEvent(null)
        // Exactly one install event for logInstallEvent(null).
        assertEquals(1, backend.awaitEvents("install").size)
    }

    @Test
    fun laterInitializeWithMediationBuildsTheAdsPart() {
        // The second start, this time with mediation, reaches the same backend.
        val response = SdkTestEnv.initSdk(SdkTestEnv.config(backend), SdkTestEnv.mediation())
        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL), response.smartFloors)
        assertEquals("mediation-key", AppLovinSdk.getInstance(context).sdkKey)
        // The ads accessor works now, and no interstitial is ready for that ad unit yet.
        assertFalse(GarsavanSdk.ads.isInterstitialReady("demo-inter-high"))
        // Exactly one completed init event reaches the backend.
        assertEquals(1, backend.awaitEvents("sdkInitializeCompleted").size)
    }
}

/** Job 9: a Unity game initializes through UnityBridge. */
@RunWith(RobolectricTestRunner::class)
class UnityInitTest {

    @Test
    fun initializesFromJsonAndSendsTheUnityVersionWithTheConfigRequest() {
        SdkTestEnv.setOnline()
        val backend = SdkTestEnv.startBackend()
        val front = BackendFront(backend)
        // Set before the bridge call so the bridge has a current Unity activity.
        UnityPlayer.currentActivity = SdkTestEnv.unityActivity()
        var response: GarsavanInitResponse? = null
        val cmpResults = CopyOnWriteArrayList<String?>()

        // Passes init JSON with an extra unused parameter, MAX mediation with its own key, CMP
        // JSON with enabled as the string "true" and a lower-case geography, and then the Unity
        // version.
        UnityBridge.initializeWithUnitySdkVersion(
            """{"apiKey":"demo-holdout-key","appId":"demo-app-holdout","userId":"player-7",
               "parameters":{"customDomain":"${front.url}","unused":""}}""",
            """{"mediationType":"MAX","key":"unity-max-key"}""",
            { response = it },
            """{"enabled":"true","debugUserGeography":"gdpr"}""",
            { cmpResults += it },
            "2022.3.10f1",
        )
        // Waits for both the init answer and the CMP result.
        waitUntil { response != null && cmpResults.isNotEmpty() }

        // This app's answer puts player-7 in holdout, and the holdout is not forced.
        assertEquals(GarsavanInitResponse(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT), "player-7"), response)
        assertEquals(InitializationType.HOLDOUT, GarsavanAds.initializationState.value)
        // Reads deviceInfo from the first init body the front captured.
        val deviceInfo = Json.parseToJsonElement(front.initBodies.first()).jsonObject["deviceInfo"]!!.jsonObject
        assertEquals("2022.3.10f1", deviceInfo["garsavanUnitySdk"]!!.jsonPrimitive.content)
        val max = AppLovinSdk.getInstance(context)
        assertEquals("unity-max-key", max.sdkKey)
        // The lower-case "gdpr" from the CMP JSON maps to GDPR.
        assertEquals(ConsentFlowUserGeography.GDPR, max.settings.termsAndPrivacyPolicyFlowSettings.debugUserGeography)
        assertEquals(listOf<String?>(null), cmpResults.toList())
    }
}

/** Job 9: malformed Unity init JSON is rejected before any state changes; soft parts degrade as documented. */
@RunWith(RobolectricTestRunner::class)
class UnityInitInputTest {

    @Test
    fun rejectsBadJsonFirstThenFallsBackToAnalyticsOnly() {
        UnityPlayer.currentActivity = SdkTestEnv.unityActivity()
        val config = """{"apiKey":"demo-api-key","appId":"demo-app"}"""
        var response: GarsavanInitResponse? = null
        // Each pair must be rejected: an empty init JSON, an init JSON without apiKey, a truncated
        // mediation JSON, and a lower-case mediation type.
        val rejected = listOf(
            "" to null,
            """{"appId":"demo-app"}""" to null,
            config to """{"mediationType":"MAX","key":""",
            config to """{"mediationType":"max","key":"k"}""",
        )
        for ((initJson, mediationJson) in rejected) {
            // runCatching keeps the exception so the loop can check its type for every pair.
            val error = runCatching {
                UnityBridge.initializeWithUnitySdkVersion(initJson, mediationJson, { response = it }, null, null, null)
            }.exceptionOrNull()
            // Either exception type passes, and the failure message names the failing pair.
            assertTrue("$initJson / $mediationJson: $error", error is IllegalArgumentException || error is IllegalStateException)
        }
        // No rejected call reached the answer callback.
        assertNull(response)
        // None of the rejected calls started the SDK either.
        assertThrows(IllegalStateException::class.java) { GarsavanSdk.analytics }

        // Mediation info without a key means analytics-only; a malformed CMP JSON is dropped.
        var cmpCalled = false
        // Mediation info without a key, a malformed CMP JSON and a blank Unity version still start
        // the SDK.
        UnityBridge.initializeWithUnitySdkVersion(config, """{"mediationType":"MAX"}""", { response = it },
            "{enabled", { cmpCalled = true }, "  ")
        // No floors, as for any analytics-only start.
        assertEquals(null, response!!.smartFloors)
        // The keyless mediation info was not stored.
        assertNull(DependencyContainer.mediationInfo)
        // The dropped CMP settings never call back.
        assertFalse(cmpCalled)
    }
}

/** A front on loopback that passes every call on to [backend], keeping the init bodies and holding init answers [initDelayMs]. */
private class BackendFront(private val backend: StubBackend, private val initDelayMs: Long = 0) {
    /**
     * Raw bodies of init calls, in the order they arrived.
     */
    val initBodies = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the OS pick a free loopback port, and a backlog of 0 asks for the system
     * default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A thread pool, rather than the single default dispatcher thread, so a delayed init does
        // not hold up other calls.
        executor = Executors.newCachedThreadPool()
        // One context at "/" catches every path, and close in finally ends the exchange even when
        // forwarding throws.
        createContext("/") { exchange -> try { pass(exchange) } finally { exchange.close() } }
        start()
    }
    /**
     * Built from the bound port, which is known only after the server is created.
     */
    val url = "http://127.0.0.1:${server.address.port}"

    private fun pass(exchange: HttpExchange) {
        // The body is read in full once, so the same bytes can be both kept and forwarded.
        val body = exchange.requestBody.readBytes()
        // Matches paths such as /smartfloors/v1/apps/demo-app/init.
        if (exchange.requestURI.path.endsWith("/init")) {
            initBodies += body.decodeToString()
            // With the default initDelayMs of 0, this does not wait.
            Thread.sleep(initDelayMs)
        }
        // requestURI keeps both the path and the query, so the call goes to the same target on the
        // backend.
        val call = URL(backend.baseUrl + exchange.requestURI).openConnection() as HttpURLConnection
        call.requestMethod = exchange.requestMethod
        call.doOutput = true
        // Only these three headers are copied. Content-Encoding has to travel with the body
        // because the bytes are forwarded unchanged.
        listOf("X-API-KEY", "Content-Type", "Content-Encoding").forEach { name ->
            exchange.requestHeaders.getFirst(name)?.let { call.setRequestProperty(name, it) }
        }
        call.outputStream.use { it.write(body) }
        // Reading the status is what sends the request.
        val status = call.responseCode
        // HttpURLConnection throws from inputStream for status 400 and up, so error answers are
        // read from errorStream.
        val answer = (if (status < 400) call.inputStream else call.errorStream).use { it.readBytes() }
        // An empty answer gives a length of 0, which HttpServer sends as a chunked body with no
        // data.
        exchange.sendResponseHeaders(status, answer.size.toLong())
        exchange.responseBody.write(answer)
    }
}
