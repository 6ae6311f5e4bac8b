package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAds

/**
 * Entry point delegating to GarsavanAds; initialize is synchronized, so concurrent calls run one at
 * a time.
 */
object Garsavan {
    /**
     * Initializes the Garsavan SDK with the given configuration.
     */
    @JvmStatic
    @Synchronized
    fun initialize(config: GarsavanInitConfig, context: Context, callback: GarsavanInitCallback) =
        GarsavanAds.initialize(config, context, callback)
}
