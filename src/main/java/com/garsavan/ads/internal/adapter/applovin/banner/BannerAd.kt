package com.garsavan.ads.internal.adapter.applovin.banner

import com.garsavan.ads.GarsavanAdInternal
import kotlin.time.Duration

/**
 * Adds suspending load and teardown to GarsavanAdInternal. The result of loadAd may be null.
 */
interface BannerAd : GarsavanAdInternal {
    val loadTimeout: Duration
    val loadErrorMsg: String?
    val showErrorMsg: String?

    suspend fun loadAd(): Boolean?

    fun destroy()
}
