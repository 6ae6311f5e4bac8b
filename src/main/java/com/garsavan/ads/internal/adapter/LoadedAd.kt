package com.garsavan.ads.internal.adapter

/**
 * A loaded ad parked until it is shown. The ad counts as invalidated once its
 * [FullscreenAd.invalidationCount] differs from [invalidationBaseline], the count before loading.
 */
internal data class LoadedAd(val ad: FullscreenAd, val invalidationBaseline: Int)
