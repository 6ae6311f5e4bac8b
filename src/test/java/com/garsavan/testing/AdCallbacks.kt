/*
 * Records ad callbacks and blocks until they arrive. load and show each make the SDK call with a
 * fresh recorder, then poll through waitUntil, which runs the main looper between checks, until a
 * terminal callback has arrived. show returns at the first hidden or failed callback and does not
 * wait for later ones. Either helper throws from waitUntil after its 20 s default. The recorders
 * only store what they receive, so assertions read their fields after the helper returns. The
 * shared activity is built with get() alone, so it has run no lifecycle callbacks.
 */
package com.garsavan.testing

import android.app.Activity
import android.os.Looper
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.testing.SdkTestEnv.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric

/** Records the outcome of a fullscreen load. */
class Loaded : GarsavanAdsLoadCallback {
    /**
     * Volatile so the polling loop sees a value written on whichever thread delivers the callback.
     */
    @Volatile var ad: GarsavanAd? = null
    @Volatile var error: GarsavanAdError? = null
    override fun onAdLoadSuccess(garsavanAd: GarsavanAd) { ad = garsavanAd }
    override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) { error = garsavanAdError }
}

/** Records each callback of a fullscreen show by name, with its ad and whether it came on the main thread. */
class Shown : GarsavanAdsShowCallback {
    /**
     * record appends to both lists together, so the same index in each describes one callback.
     */
    val calls = CopyOnWriteArrayList<Pair<String, GarsavanAd>>()
    val onMainThread = CopyOnWriteArrayList<Boolean>()
    @Volatile var error: GarsavanAdError? = null
    private fun record(name: String, ad: GarsavanAd) {
        calls += name to ad
        onMainThread += Looper.getMainLooper().isCurrentThread
    }
    override fun onAdShowSuccess(garsavanAd: GarsavanAd) = record("success", garsavanAd)
    override fun onAdClicked(garsavanAd: GarsavanAd) = record("clicked", garsavanAd)
    override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = record("revenue", garsavanAd)
    override fun onAdRewarded(garsavanAd: GarsavanAd) = record("rewarded", garsavanAd)
    override fun onAdHidden(garsavanAd: GarsavanAd) = record("hidden", garsavanAd)
    override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) {
        error = garsavanAdError
        record("failed", garsavanAd)
    }
    /**
     * Callback names in arrival order; show polls this list for hidden or failed.
     */
    fun names() = calls.map { it.first }
    /**
     * Returns the first callback with that name; throws NoSuchElementException if none was
     * recorded.
     */
    fun ad(name: String) = calls.first { it.first == name }.second
}

/** An activity to show fullscreen ads over; one a test class, as each runs in its own JVM. */
val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).get() }

/** Makes the load [call] with a [Loaded] and waits for its outcome. */
fun load(call: (GarsavanAdsLoadCallback) -> Unit): Loaded =
    Loaded().also { call(it); waitUntil { it.ad != null || it.error != null } }

/** Makes the show [call] with a [Shown] and waits until the ad is hidden or failed. */
fun show(call: (GarsavanAdsShowCallback) -> Unit): Shown =
    Shown().also { call(it); waitUntil { it.names().any { n -> n == "hidden" || n == "failed" } } }

/** Records what a banner or MREC view tells its listener. */
class RecordingViewListener : GarsavanAdsAdViewCallback {
    /**
     * Each callback appends, so a refresh or a second load shows up as another entry.
     */
    val loaded = mutableListOf<GarsavanAd>()
    val failed = mutableListOf<GarsavanAdError>()
    val clicked = mutableListOf<GarsavanAd>()
    val revenues = mutableListOf<GarsavanAd>()

    override fun onAdLoadSuccess(garsavanAd: GarsavanAd) { loaded += garsavanAd }
    override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) { failed += garsavanAdError }
    override fun onAdClicked(garsavanAd: GarsavanAd) { clicked += garsavanAd }
    override fun onAdRevenuePaid(garsavanAd: GarsavanAd) { revenues += garsavanAd }
}
