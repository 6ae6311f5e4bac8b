/*
 * Abstract FrameLayout banner that takes a listener and exposes load, auto-refresh start and stop,
 * and destroy.
 */
package com.garsavan.ads

import android.content.Context
import android.widget.FrameLayout

abstract class GarsavanBannerAdView(context: Context) : FrameLayout(context) {

    abstract fun setListener(callback: GarsavanAdsBannerCallback)

    abstract fun load()

    abstract fun startAutoRefresh()

    abstract fun stopAutoRefresh()

    abstract fun destroy()
}
