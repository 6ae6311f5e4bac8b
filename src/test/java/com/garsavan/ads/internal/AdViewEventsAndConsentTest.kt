/*
 * Tests AdViewEventTracker directly, reading the events it sends back from a stub backend, and
 * tests PrivacySettings and ConsentSnapshotProvider on their own instances. setUp starts the
 * backend and initializes the SDK without mediation only once, and keeps the backend in the
 * companion so later tests reuse it. tracker() builds trackers on DependencyContainer's event
 * repository, by default on an unconfined scope, so track calls start their work at once.
 */
package com.garsavan.ads.internal

import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternalDto
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.stubs.backend.StubBackend
import com.garsavan.testing.SdkTestEnv.config
import com.garsavan.testing.SdkTestEnv.context
import com.garsavan.testing.SdkTestEnv.initSdk
import com.garsavan.testing.SdkTestEnv.sent
import com.garsavan.testing.SdkTestEnv.setOnline
import com.garsavan.testing.SdkTestEnv.startBackend
import com.garsavan.testing.SdkTestEnv.values
import com.unity3d.mediation.LevelPlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * AdViewEventTracker's rules (which formats it takes, what each outcome's event carries, when it reads
 * the SDK state) and the consent rules of PrivacySettings and ConsentSnapshotProvider.
 */
@RunWith(RobolectricTestRunner::class)
class AdViewEventsAndConsentTest {

    @Before
    fun setUp() {
        setOnline()
        // The null check makes init happen only once per test class run.
        if (backend == null) {
            backend = startBackend()
            initSdk(config(backend), null)
        }
    }

    @Test
    fun onlyBannerAndMrecAreTracked() {
        for (format in listOf(GarsavanAdFormatType.INTER, GarsavanAdFormatType.REWARD)) {
            // The tracker refuses fullscreen formats when it is built.
            assertThrows(IllegalArgumentException::class.java) { tracker(format) }
        }
    }

    @Test
    fun outcomesWithoutAFillOmitWhatTheyCannotKnow() {
        val tracker = tracker(GarsavanAdFormatType.MREC)
        tracker.trackLoadFailed("unit-failed", "load-1", "MREC ad load failed: No Fill", ConsentSnapshot(hasUserConsent = true), 42)
        tracker.trackClicked(ad("unit-clicked"))
        tracker.trackDisplayFailed(ad("unit-display"), "MREC ad display failed: broken")

        val failed = sent("bidResponse", "unit-failed")
        // A failed load has no ad, so the tag goes out empty and the source and bid are absent.
        assertEquals(listOf("", null, null, "false"), failed.values("placementTag", "adSource", "winningBidValue", "isFilled"))
        // Latency, reason and consent come from the call's arguments, and the format from the
        // tracker.
        assertEquals(listOf("42", "MREC ad load failed: No Fill", "true", "MREC"), failed.values("latencyMillis", "unfilledReason", "hasUserConsent", "placementFormat"))
        val clicked = sent("adClicked", "unit-clicked")
        // A click has the ad but no placement tag or country; the creative id "cr" comes from the
        // ad.
        assertEquals(listOf(null, null, "MREC", "cr"), clicked.values("placementTag", "mediationCountryCode", "adFormat", "creativeId"))
        val displayFailed = sent("adShowFailed", "unit-display")
        // The adSource "net" is taken from the ad.
        assertEquals(listOf("MREC ad display failed: broken", "MREC", "net"), displayFailed.values("unfilledReason", "adFormat", "adSource"))
    }

    @Test
    fun holdoutAndCountryAreReadWhenTheEventIsBuilt() {
        // The tracker's scope runs nothing until the gate opens.
        val gate = CountDownLatch(1)
        // The first task blocks the single thread until the gate opens, so every job the tracker
        // starts waits behind it.
        val executor = Executors.newSingleThreadExecutor().apply { execute { gate.await() } }
        var holdout = false
        var country = "US"
        val tracker = tracker(GarsavanAdFormatType.BANNER, CoroutineScope(executor.asCoroutineDispatcher()), { holdout }, { country })
        tracker.trackLoadSuccess(ad("unit-late"), ConsentSnapshot())
        tracker.trackRevenue(ad("unit-late"), ConsentSnapshot(doNotSell = true))
        // Changed after both track calls but before any of their work runs.
        holdout = true
        country = "DE"
        gate.countDown()

        val bid = sent("bidResponse", "unit-late")
        // "true" and "DE" show that holdout and country are read when the event is built, not when
        // trackLoadSuccess was called.
        assertEquals(listOf("true", "DE", "1.5"), bid.values("isHoldout", "mediationCountryCode", "winningBidValue"))
        val revenue = sent("estimatedAdRevenue", "unit-late")
        // Consent, unlike holdout, comes from the snapshot passed in: doNotSell is true and
        // consent false.
        assertEquals(listOf("true", "1.5", "true", "false"), revenue.values("isHoldout", "totalAmount", "doNotSell", "hasUserConsent"))
        executor.shutdown()
    }

    @Test
    fun settersKeepEachOtherAndSnapshotsDoNotChangeAfterwards() {
        val settings = PrivacySettings()
        settings.setHasUserConsent(true, context)
        // A snapshot is a value: later setter calls leave it as it was.
        val before = settings.snapshot()
        settings.setDoNotSell(true, context)
        // Each setter keeps the other's last value.
        settings.setHasUserConsent(false, context)

        assertEquals(ConsentSnapshot(hasUserConsent = true, doNotSell = false), before)
        assertEquals(ConsentSnapshot(hasUserConsent = false, doNotSell = true), settings.snapshot())
        // The settings also push both values to LevelPlay, with do-not-sell as a "true" metadata
        // string.
        assertEquals(listOf(false, "true"), listOf(LevelPlay.consent, LevelPlay.metaData["do_not_sell"]))
    }

    @Test
    fun snapshotComesFromMaxUnderMaxAndFromTheSettingsOtherwise() {
        val settings = PrivacySettings()
        settings.setHasUserConsent(true, context)
        // MAX's own state changed behind the SDK's back, e.g. by its CMP flow.
        AppLovinPrivacySettings.setHasUserConsent(false, context)
        AppLovinPrivacySettings.setDoNotSell(true, context)

        // Under MAX the snapshot is read from AppLovinPrivacySettings, so MAX's own changes win
        // over the settings.
        assertEquals(ConsentSnapshot(hasUserConsent = false, doNotSell = true), ConsentSnapshotProvider(GarsavanMediationType.MAX, context, settings).snapshot())
        assertEquals(ConsentSnapshot(hasUserConsent = true), ConsentSnapshotProvider(GarsavanMediationType.LevelPlay, context, settings).snapshot())
        // LevelPlay and no mediation use the settings, whose doNotSell was never set.
        assertEquals(ConsentSnapshot(hasUserConsent = true), ConsentSnapshotProvider(null, context, settings).snapshot())
    }

    /**
     * The request id "request-1", the null supplier and the "max" mediator are fixed; only format,
     * scope, holdout and country vary.
     */
    private fun tracker(
        format: GarsavanAdFormatType,
        scope: CoroutineScope = CoroutineScope(Dispatchers.Unconfined),
        isHoldout: () -> Boolean = { false },
        country: () -> String = { "US" },
    ) = AdViewEventTracker(DependencyContainer.eventRepository, scope, "request-1", { null }, isHoldout, format, country, "max")

    /**
     * Every ad has a 1.5 bid, source "net" and creative "cr", which the event assertions expect.
     */
    private fun ad(adUnitId: String) =
        GarsavanAdInternalDto("request-1", "load-1", adUnitId, 1.5, "net", "tag", "MREC", "cr", 7)

    private fun sent(type: String, adUnitId: String) = backend!!.sent(type, adUnitId)

    companion object {
        private var backend: StubBackend? = null
    }
}
