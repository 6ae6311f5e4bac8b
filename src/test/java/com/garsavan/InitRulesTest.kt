// The rules SDK initialization rests on: endpoint choice, the config cache and its fallback, retry
// classification, and Unity's init JSON.
package com.garsavan

import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.RequestPhase
import com.garsavan.internal.backend.RetryClassifier
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.GaidProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.testing.Clock
import com.garsavan.unity_bridge.UnityBridge
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException

/** `CustomDomain` and `ProdOrDevEnvironment`: which endpoint the SDK talks to. */
class EndpointRulesTest {

    /**
     * Each pair maps raw input to its expected form. Surrounding spaces and a trailing dot are
     * dropped, and scheme and host are lower-cased. A missing scheme becomes https, and a trailing
     * slash is removed. An explicit port is kept, even 443. The raw string doubles as the
     * assertion message, so a failure names the input that broke.
     */
    @Test
    fun normalizesToSchemeHostAndPort() {
        mapOf(
            "Api.Example.COM." to "https://api.example.com",
            " HTTP://127.0.0.1:8080/ " to "http://127.0.0.1:8080",
            "example.com:443" to "https://example.com:443",
        ).forEach { (raw, expected) -> assertEquals(raw, expected, CustomDomain.normalizeOrThrow(raw)) }
    }

    /**
     * Every entry must throw IllegalArgumentException. The list covers blank text, a space or a
     * non-ASCII letter in the host, schemes other than http and https, user info, and any path,
     * query or fragment. It also covers ports outside 1..65535, a bracketed IPv6 literal,
     * underscores, an empty host before the scheme separator, and a host made only of dots.
     */
    @Test
    fun rejectsAnythingButABareHttpOrHttpsHost() {
        listOf(
            " ", "exa mple.com", "exämple.com", "ftp://example.com", "https://user:pw@example.com",
            "example.com/api", "example.com?x=1", "example.com#top", "example.com:0", "example.com:65536",
            "[::1]", "under_score.example.com", "://example.com", "...",
        ).forEach { raw ->
            assertThrows(raw, IllegalArgumentException::class.java) { CustomDomain.normalizeOrThrow(raw) }
        }
    }

    /**
     * resolveEndpoint does not throw. With no parameters, with no customDomain key, or with a
     * customDomain that normalizeOrThrow would reject, it returns whatever the default lambda
     * gives.
     */
    @Test
    fun resolveFallsBackToTheDefaultWithoutThrowing() {
        val default = { "https://default.example" }
        assertEquals("https://default.example", CustomDomain.resolveEndpoint(null, default))
        assertEquals("https://default.example", CustomDomain.resolveEndpoint(mapOf("other" to "x.example"), default))
        assertEquals("https://default.example", CustomDomain.resolveEndpoint(mapOf("customDomain" to "x.example/path"), default))
        // A valid customDomain wins and is returned normalized. The error("not used") default
        // shows the lambda is not called in that case.
        assertEquals("https://x.example", CustomDomain.resolveEndpoint(mapOf("customDomain" to "X.example")) { error("not used") })
    }

    /**
     * The match is exact and case-sensitive: only the lower-case account string gives DEV, while a
     * different capitalization and the empty string both give PROD.
     */
    @Test
    fun onlyTheDevAccountUsesTheDevEnvironment() {
        assertEquals(ProdOrDevEnvironment.DEV, ProdOrDevEnvironment.resolve("sample-dev-account"))
        assertEquals(ProdOrDevEnvironment.PROD, ProdOrDevEnvironment.resolve("Sample-Dev-Account"))
        assertEquals(ProdOrDevEnvironment.PROD, ProdOrDevEnvironment.resolve(""))
    }
}

/** `ConfigCache`: one entry per user, seven days long. */
class ConfigCacheTest {
    /**
     * The clock starts at 1_000_000_000 ms, and tests advance it by assigning now, so expiry is
     * checked without waiting.
     */
    private val clock = Clock(1_000_000_000L)
    private val storage = InMemoryLocalStorage()
    /**
     * The third argument is the user id. The entry is stored under KEY_CACHE_PREFIX plus that id,
     * which the corrupt-entry test writes to directly.
     */
    private val cache = ConfigCache(storage, clock, "u1")

    @Test
    fun entryExpiresAtSevenDaysAndBelongsToItsUser() = runBlocking {
        cache.save(trialInit, strategy, "r1")
        // One millisecond short of CACHE_EXPIRY_MS the entry is still returned. Adding the last
        // millisecond makes get return null, so an entry exactly CACHE_EXPIRY_MS old already
        // counts as expired.
        clock.now += ConfigCache.CACHE_EXPIRY_MS - 1
        assertEquals("r1", cache.get()!!.strategyRequestId)
        // A cache for "u2" over the same storage sees nothing, because its key differs.
        assertNull(ConfigCache(storage, clock, "u2").get())
        clock.now += 1
        assertNull(cache.get())
    }

    @Test
    fun corruptEntryIsAMissAndAnInitOnlySaveDropsTheStrategy() = runBlocking {
        // Text under the user's key that cannot be decoded is treated as a miss, not an error.
        storage.put(ConfigCache.KEY_CACHE_PREFIX + "u1", "{not json")
        assertNull(cache.get())
        cache.save(trialInit, strategy, "r1")
        // Saving with only the init response replaces the whole entry. The strategy and request id
        // saved just before are dropped, not merged.
        cache.save(trialInit)
        val cached = cache.get()!!
        assertNull(cached.strategyResponse)
        assertNull(cached.strategyRequestId)
    }
}

/** `ConfigRepositoryImpl` when the Init API cannot be reached: the cache decides, else holdout is forced. */
@RunWith(RobolectricTestRunner::class)
class ConfigFallbackTest {
    private val clock = Clock(1_000_000_000L)
    private val storage = InMemoryLocalStorage()
    private val cache = ConfigCache(storage, clock, "u1")

    /**
     * Builds a repository that cannot reach the backend. The client points at a local port, the
     * network check always answers false, and the GAID provider returns null, so init can only use
     * the cache.
     */
    private fun offlineRepository(): ConfigRepositoryImpl {
        val context = RuntimeEnvironment.getApplication()
        // The scope runs on Dispatchers.Unconfined, so a coroutine the provider starts on it
        // begins in the calling thread.
        val gaid = CachedGaidProvider(object : GaidProvider { override suspend fun getGaid(): String? = null },
            CoroutineScope(Dispatchers.Unconfined))
        return ConfigRepositoryImpl(ConfigApiClient("key", "app", "http://127.0.0.1:9"), cache, GarsavanMediationType.MAX,
            "u1", "1.0", null, TimeZone.getTimeZone("UTC"), Locale.US, clock,
            DeviceInfoProvider(context, SessionManager(storage, clock), gaid), isNetworkAvailable = { false })
    }

    @Test
    fun cachedHoldoutIsKeptWithoutSeedingItsStrategy() = runBlocking {
        // The cached entry is a holdout with a blank bid-floor key, saved together with a strategy
        // and a request id.
        cache.save(Json.decodeFromString<ConfigInitResponse>("""{"inHoldout":true,"applovin":{"overrideBidFloorKey":" "}}"""),
            strategy, "r1")
        val repository = offlineRepository()
        val result = repository.init()

        // The cache timestamp equals clock.now because the clock has not moved since the save.
        assertEquals(InitResponse.Holdout(usedCachedData = true, cacheTimestamp = clock.now), result.initResponse)
        assertEquals(InitOutcome.CACHE, result.outcome)
        // Neither a timeout nor a strategy recovery is reported for a cached holdout.
        assertFalse(result.didTimeout || result.recoveredStrategyFromCache)
        // The strategy was cached alongside the holdout, yet the repository does not take it up; a
        // holdout runs without a strategy.
        assertNull(repository.strategy)
        assertTrue(repository.isHoldout)
        // The blank key from the cache does not reach the mediation settings, which carry the
        // fixed key asserted here.
        assertEquals("jC7Fp", repository.mediationSettings!!.overrideBidFloorKey)
    }

    @Test
    fun expiredCacheForcesHoldout() = runBlocking {
        cache.save(trialInit, strategy, "r1")
        // Advancing by exactly CACHE_EXPIRY_MS expires the entry, so with no network and no usable
        // cache, init ends in FORCE_HOLDOUT.
        clock.now += ConfigCache.CACHE_EXPIRY_MS
        val repository = offlineRepository()
        val result = repository.init()

        assertEquals(InitOutcome.FORCE_HOLDOUT, result.outcome)
        assertTrue(result.isForcedHoldout && repository.isHoldout)
        assertNull(repository.strategy)
    }
}

/** `RetryClassifier`: what the HTTP clients retry, drop or report. */
class RetryClassifierTest {

    /**
     * Retried: 408, 429 and 5xx up to 599. Not retried: 2xx, other 4xx and 600. Undeliverable:
     * 400, 401 and 404, but not 408, 413, 429 or 500. So 413 is neither retried nor marked
     * undeliverable.
     */
    @Test
    fun statusCodes() {
        listOf(408, 429, 500, 503, 599).forEach { assertTrue("$it", RetryClassifier.isRetryable(it)) }
        listOf(200, 400, 401, 404, 413, 600).forEach { assertFalse("$it", RetryClassifier.isRetryable(it)) }
        listOf(400, 401, 404).forEach { assertTrue("$it", RetryClassifier.isUndeliverable(it)) }
        listOf(408, 413, 429, 500).forEach { assertFalse("$it", RetryClassifier.isUndeliverable(it)) }
    }

    @Test
    fun exceptionsAlongTheCauseChain() {
        // wrap nests the error under the given number of IOException layers, to probe how far down
        // the cause chain the classifier looks.
        fun wrap(error: Throwable, times: Int) = (1..times).fold(error) { e, _ -> IOException("wrapped", e) }
        // A connect timeout is a ConnectException, yet is retried.
        assertTrue(RetryClassifier.isRetryable(ConnectTimeoutException("connect", null)))
        assertFalse(RetryClassifier.isRetryable(ConnectException("refused")))
        assertFalse(RetryClassifier.isRetryable(SSLHandshakeException("bad cert")))
        assertTrue(RetryClassifier.isRetryable(SocketTimeoutException("read")))
        assertTrue(RetryClassifier.isRetryable(HttpRequestTimeoutException("https://x", 1000L)))
        // An UnknownHostException four wrappers deep is found and not retried. At five wrappers it
        // is no longer recognised and, like the unknown IllegalStateException below, is retried.
        assertFalse(RetryClassifier.isRetryable(wrap(UnknownHostException("x"), 4)))
        assertTrue(RetryClassifier.isRetryable(wrap(UnknownHostException("x"), 5)))
        assertTrue(RetryClassifier.isRetryable(IllegalStateException("unknown")))
        // Cancellation wins over its cause: a CancellationException wrapping a timeout is not
        // retried, although the timeout alone would be.
        assertFalse(RetryClassifier.isRetryable(CancellationException("cancelled").apply { initCause(SocketTimeoutException()) }))
        // phaseOf also searches the chain. A SerializationException two wrappers down puts the
        // failure in ENCODE, while a refused connection is a REQUEST-phase failure.
        assertEquals(RequestPhase.ENCODE, RetryClassifier.phaseOf(wrap(SerializationException("bad body"), 2)))
        assertEquals(RequestPhase.REQUEST, RetryClassifier.phaseOf(ConnectException("refused")))
    }

    /**
     * Only a whole number of seconds counts. It is trimmed, turned into milliseconds and capped,
     * so "90" gives 90_000 capped to 20_000. Zero, negative, fractional, HTTP-date and null
     * headers all give 0.
     */
    @Test
    fun retryAfterTakesWholeSecondsUpToTwenty() {
        mapOf("3" to 3_000L, " 7 " to 7_000L, "90" to 20_000L, "0" to 0L, "-2" to 0L, "1.5" to 0L,
            "Wed, 21 Oct 2015 07:28:00 GMT" to 0L, null to 0L,
        ).forEach { (header, expected) -> assertEquals("$header", expected, RetryClassifier.retryAfterMillis(header)) }
    }
}

/** `UnityBridge.parseInitConfig`: the init JSON a Unity game sends. */
class UnityInitJsonTest {

    /**
     * Only non-blank string values are kept in the parameters. Null, blank and nested-object
     * values are dropped, and a JSON null userId becomes null.
     */
    @Test
    fun keepsOnlyNonBlankTextParameters() {
        assertEquals(GarsavanInitConfig("k", "a", null, mapOf("customDomain" to "x.example")), UnityBridge.parseInitConfig(
            """{"apiKey":"k","appId":"a","userId":null,
               "parameters":{"customDomain":"x.example","blank":" ","nil":null,"nested":{"a":"b"}}}"""))
        // When every parameter is dropped, the parameters become null rather than an empty map.
        assertEquals(GarsavanInitConfig("k", "a", "u", null),
            UnityBridge.parseInitConfig("""{"apiKey":"k","appId":"a","userId":"u","parameters":{"blank":""}}"""))
    }

    @Test
    fun rejectsEmptyMalformedOrIncompleteJson() {
        // Empty text, invalid JSON and a top-level JSON array all fail with
        // IllegalArgumentException.
        listOf("", "not json", "[1]").forEach { json ->
            assertThrows(json, IllegalArgumentException::class.java) { UnityBridge.parseInitConfig(json) }
        }
        // Well-formed objects that lack apiKey or appId fail with IllegalStateException, a
        // different type from unreadable input.
        listOf("""{"appId":"a"}""", """{"apiKey":"k"}""").forEach { json ->
            assertThrows(json, IllegalStateException::class.java) { UnityBridge.parseInitConfig(json) }
        }
    }
}

/**
 * Shared fixtures for the cache and fallback tests: an init response that is not in holdout, and a
 * strategy with one interstitial ad unit.
 */
private val trialInit = ConfigInitResponse(inHoldout = false)
private val strategy = Json.decodeFromString<FetchStrategyResponse>("""{"adUnits":{"interstitial":[{"adUnitId":"i1"}]}}""")
