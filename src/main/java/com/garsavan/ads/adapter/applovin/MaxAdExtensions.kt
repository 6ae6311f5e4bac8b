/*
 * Wraps a MaxAd as a GarsavanAdInternal. Ad unit, revenue, network, placement, format label,
 * creative id and latency are read once, when it is wrapped. The given request id stays mutable.
 */
package com.garsavan.ads.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.GarsavanAdInternal

internal fun MaxAd.toGarsavanAd(requestId: String): GarsavanAdInternal {
    val maxAd = this
    return object : GarsavanAdInternal {
        override val adUnitId: String = maxAd.adUnitId
        override val revenue = maxAd.revenue
        override val networkName = maxAd.networkName
        override val placementTag = maxAd.placement
        override val adFormat: String = maxAd.format.label
        override var requestId: String = requestId
        override val creativeId = maxAd.creativeId
        override val latency = maxAd.requestLatencyMillis
    }
}
