package com.garsavan.ads

import android.content.Context
import android.widget.FrameLayout

/**
 * Subclasses must implement every operation except setAdaptiveWidthOverride, which does nothing
 * unless overridden.
 */
abstract class GarsavanAdView(context: Context) : FrameLayout(context) {
    abstract fun setListener(callback: GarsavanAdsAdViewCallback)
    abstract fun load()
    abstract fun startAutoRefresh()
    abstract fun stopAutoRefresh()
    abstract fun setPlacement(placement: String?)
    abstract fun destroy()
    abstract fun setExtraParameterForKey(key: String, value: String?)
    /**
     * Unlike setExtraParameterForKey, which takes only strings, local extras accept any object or
     * null.
     */
    abstract fun setLocalExtraParameterForKey(key: String, value: Any?)
    abstract fun setCustomData(value: String?)

    /**
     * Internal API. Overrides the ad width in dp used for adaptive banners; does nothing by default.
     */
    internal open fun setAdaptiveWidthOverride(widthDp: Int?) {}
}
