/*
 * Unit-tests, each on its own, the pieces the fullscreen loaders are built from:
 * ContinuousLoadingStrategy's partition and fallback election, BackoffManager's delay sequence,
 * CooldownTracker, Strategy.fromResponse and how FullscreenAdLoader.loadHoldout maps failures.
 * loader() wires the loader to a real EventRepository over an unconfined scope. FakeAdapter
 * returns a fixed holdout result, and the NoAttributes and NoConfig objects fill in the rest;
 * their unused members throw if reached.
 */
package com.garsavan.ads.internal

import android.app.Activity
import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy.Companion.electFallback
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy.Companion.partitionAdUnits
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.ShowSession
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.AdFormatSettings
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.backend.model.StrategyAdUnits
import com.garsavan.internal.backend.model.StrategySettings
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.AttributesProvider
import com.garsavan.internal.service.SystemTimeProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the fullscreen loading jobs (10–12) rest on: the continuous strategy's ad-unit
 * partition and fallback election, backoff, cooldown, the strategy snapshot built from
 * `/fetchStrategy`, and how FullscreenAdLoader maps a holdout load's outcome.
 */
@RunWith(RobolectricTestRunner::class)
class FullscreenLoadingRulesTest {

    // --- ContinuousLoadingStrategy: partition and fallback election ---

    @Test
    fun withoutAFlagTheLowestFloorBecomesTheFallbackAndTheRestRunHighestFirst() {
        // The floors are 1.0, 0.5 and 2.0 and none is flagged, so b at 0.5 becomes the fallback
        // and the rest run a (2.0) before c (1.0). The publisher id is not used once strategy
        // units exist.
        val partition = partitionAdUnits(listOf(AdUnit("c", 1.0), AdUnit("b", 0.5), AdUnit("a", 2.0)), "publisher")
        assertEquals(AdUnit("b", 0.5, isFallback = true), partition.fallback)
        assertEquals(listOf("a", "c"), partition.highCpm.map { it.adUnitId })
    }

    @Test
    fun aFlaggedUnitWinsOverALowerFloorAndTheLowestFlaggedOneIsElected() {
        val units = listOf(AdUnit("a", 2.0, isFallback = true), AdUnit("b", 0.5), AdUnit("c", 1.0, isFallback = true))
        // a (2.0) and c (1.0) are flagged, so c, the lowest flagged unit, is elected over the
        // unflagged b at 0.5.
        assertEquals("c", electFallback(units, null)!!.adUnitId)
        // The flagged unit that is not elected stays among the high CPM units, in floor order.
        assertEquals(listOf("a", "b"), partitionAdUnits(units, null).highCpm.map { it.adUnitId })
    }

    @Test
    fun withoutStrategyUnitsOnlyThePublisherIdIsLoadedAsFallback() {
        val partition = partitionAdUnits(emptyList(), "publisher")
        // The publisher id is loaded as a flagged fallback with AdUnit's default floor.
        assertEquals(AdUnit("publisher", isFallback = true), partition.fallback)
        assertTrue(partition.highCpm.isEmpty())
        // With neither units nor a publisher id there is nothing to load.
        assertNull(partitionAdUnits(emptyList(), null).fallback)
    }

    // --- BackoffManager and CooldownTracker ---

    @Test
    fun backoffStartsAtZeroDoublesFromTwoSecondsUpToTheCapAndResets() {
        val backoff = BackoffManager()
        // The first call gives 0, then 2000, doubling on each call to 4000, 8000, 16000, 32000 and
        // 64000; after that the 64000 cap repeats.
        assertEquals(listOf(0L, 2000, 4000, 8000, 16000, 32000, 64000, 64000), List(8) { backoff.getNextBackoffMillis() })
        backoff.reset()
        // reset starts the sequence over at zero.
        assertEquals(0L, backoff.getNextBackoffMillis())

        // With a 10000 cap and the zero skipped: 2000, 4000, 8000, then 16000 is clipped to 10000.
        val capped = BackoffManager(maxBackoffMs = 10_000, skipInitialZero = true)
        assertEquals(listOf(2000L, 4000, 8000, 10000, 10000), List(5) { capped.getNextBackoffMillis() })
        capped.reset()
        // Here reset returns to 2000, since the zero is skipped.
        assertEquals(2000L, capped.getNextBackoffMillis())
    }

    @Test
    fun cooldownFollowsTheLastAttemptOfItsFormatOnly() {
        val tracker = CooldownTracker()
        // A format never attempted is not in cooldown.
        assertFalse(tracker.isInCooldown(GarsavanAdFormatType.INTER, 20))
        tracker.recordCooldownAttempt(GarsavanAdFormatType.INTER)
        assertTrue(tracker.isInCooldown(GarsavanAdFormatType.INTER, 20))
        // The INTER attempt does not put REWARD in cooldown.
        assertFalse(tracker.isInCooldown(GarsavanAdFormatType.REWARD, 20))
        assertFalse("zero turns the check off", tracker.isInCooldown(GarsavanAdFormatType.INTER, 0))
        // reset clears the format's last attempt.
        tracker.reset(GarsavanAdFormatType.INTER)
        assertFalse(tracker.isInCooldown(GarsavanAdFormatType.INTER, 20))
    }

    // --- Strategy built from /fetchStrategy ---

    @Test
    fun strategyKeepsUsableUnitsPerFormatAndDefaultsMissingSettings() {
        // The blank " " id is the unusable unit, and rewarded is the only format given settings.
        val response = FetchStrategyResponse(
            settings = StrategySettings(rewarded = AdFormatSettings(lowCpmShowPercentage = 0.25f, swapRvInter = true)),
            adUnits = StrategyAdUnits(
                interstitial = listOf(AdUnit("inter"), AdUnit(" "), AdUnit("inter-2")),
                rewarded = listOf(AdUnit("rv")),
                banner = listOf(AdUnit("banner")),
                mrec = listOf(AdUnit("mrec")),
            ),
        )
        val strategy = Strategy.fromResponse("req-1", response)
        assertEquals("req-1", strategy.requestId)
        // The expected lists follow the order of GarsavanAdFormatType.entries; " " is gone from
        // the interstitial list.
        assertEquals(
            listOf(listOf("inter", "inter-2"), listOf("rv"), listOf("banner"), listOf("mrec")),
            GarsavanAdFormatType.entries.map { type -> strategy.configFor(type).adUnits.map { it.adUnitId } },
        )
        val rewarded = strategy.configFor(GarsavanAdFormatType.REWARD)
        // The rewarded settings gave no cooldown, so the default applies, while their own
        // percentage and swap flag are kept.
        assertEquals(Strategy.DEFAULT_COOLDOWN_SECONDS, rewarded.cooldownSeconds)
        assertEquals(0.25f, rewarded.lowCpmShowPercentage)
        assertTrue(rewarded.swapRvInter)
        val inter = strategy.configFor(GarsavanAdFormatType.INTER)
        // Interstitial had no settings at all: the cooldown is 20, with no low CPM share and no
        // swap.
        assertEquals(20, inter.cooldownSeconds)
        assertEquals(0f, inter.lowCpmShowPercentage)
        assertFalse(inter.swapRvInter)
    }

    // --- FullscreenAdLoader: holdout outcome mapping ---

    @Test
    fun holdoutFailureWithoutAMediationErrorIsWrappedWithTheAdUnit() = runBlocking {
        // (A mediation error is passed on as is: MaxHoldoutFullscreenAdsTest, no fill.)
        val failures = listOf(
            FullscreenAdapter.noAdAvailableException to GarsavanAdError("No ad available", "unit-1"),
            RuntimeException() to GarsavanAdError("Unknown error", "unit-1"),
        )
        // Each failure goes through a fresh loader, so one case cannot affect the next.
        for ((failure, expected) in failures) {
            val event = loader(FakeAdapter(Result.failure(failure))).loadHoldout("unit-1", "req-1")
            // Both come back as NoFill, with the ad unit added to the error.
            assertEquals(LoadEvent.NoFill(expected), event)
        }
    }

    private fun loader(adapter: FullscreenAdapter): FullscreenAdLoader {
        // Unconfined starts the loader's coroutines on the calling thread.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val time = SystemTimeProvider()
        val client = EventsApiClient(
            scope, "key", "http://127.0.0.1:9", time,
            ApplicationLifecycleObserver(scope, ProcessLifecycleOwner.get().lifecycle),
            appId = "app", sdkVersion = "1", userId = "user",
        )
        val events = EventRepository(client, "app", time, "user", "1", NoAttributes)
        // Wired as INTER, with country "US", mediator "max" and NoConfig, which always reports a
        // holdout user.
        return FullscreenAdLoader(scope, events, adapter, GarsavanAdFormatType.INTER, { "US" }, "max", NoConfig)
    }

    /**
     * Only loadHoldout matters and returns the given result; the other members are no-ops or
     * throw.
     */
    private class FakeAdapter(private val holdout: Result<GarsavanAdInternal>) : FullscreenAdapter {
        override suspend fun loadHoldout(
            adFormatType: GarsavanAdFormatType,
            adUnit: AdUnit,
            requestId: String,
            trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        ) = holdout

        override fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?) = false
        /**
         * error("unused") throws IllegalStateException, so reaching it would fail the test.
         */
        override fun show(adFormatType: GarsavanAdFormatType, activity: Activity, adUnitId: String?, placementId: String?, customData: String?): ShowSession = error("unused")
        override fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?) = Unit
        override fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?) = Unit
        override suspend fun loadTrial(
            adFormatType: GarsavanAdFormatType,
            publisherAdUnitId: String?,
            onAdCompleted: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
            onAdSkipped: (String, String, String) -> Unit,
        ): FullscreenAd = error("unused")
        override fun notifyShown(adFormatType: GarsavanAdFormatType) = Unit
        override fun configureMediationSettings(mediationSettings: MediationSettings, registeredAdUnits: AdUnitsRegistered) = Unit
    }

    private object NoAttributes : AttributesProvider {
        override suspend fun get() = error("unused")
        override suspend fun updateActivityTime() = Unit
        override suspend fun refreshSession() = Unit
    }

    /**
     * A config with no strategy or settings that reports a holdout user under request id "req-1".
     */
    private object NoConfig : ConfigRepository {
        override val strategy: Strategy? = null
        override val strategyUpdates = MutableStateFlow(0)
        override val mediationSettings: MediationSettings? = null
        override val registeredAdUnits: AdUnitsRegistered? = null
        override val requestId = "req-1"
        override suspend fun init(): ConfigInitResult = error("unused")
        override suspend fun refreshCache() = Unit
        override val initOutcome: InitOutcome? = null
        override val isHoldout = true
    }
}
