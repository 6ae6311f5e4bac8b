/*
 * Owns at most one GarsavanAdView: createAdView tears down any current view before making a new
 * one, loadAd records the id and loads into that view, and destroy releases both.
 */
package com.garsavan.ads.internal.adapter.applovin.banner

import android.content.Context
import com.garsavan.ads.adapter.applovin.banner.GarsavanAdView
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class AdViewAdapter(
    private val context: Context
) {
    private var garsavanAdView: GarsavanAdView? = null
    private var adUnitId: String? = null
    /**
     * With no view, this returns a fresh flow that nothing emits to, so collectors must read it
     * again after createAdView.
     */
    val events: SharedFlow<BannerEvent>
        get() = garsavanAdView?.events ?: MutableSharedFlow<BannerEvent>().asSharedFlow()


    val currentAdView: GarsavanAdView?
        get() = garsavanAdView


    fun createAdView(): GarsavanAdView {
        destroy()
        val newAdView = GarsavanAdView(context)
        garsavanAdView = newAdView
        return newAdView
    }


    fun loadAd(adUnitId: String) {
        this.adUnitId = adUnitId
        garsavanAdView?.load(adUnitId)
    }

    fun destroy() {
        garsavanAdView?.destroy()
        garsavanAdView = null
        adUnitId = null
    }
}
