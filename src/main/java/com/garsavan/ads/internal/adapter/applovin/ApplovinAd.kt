package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.internal.adapter.FullscreenAd

/**
 * The fullscreen ad type of this package's adapter and loading strategies.
 */
internal typealias ApplovinAd = FullscreenAd
