package com.garsavan.ads

/**
 * Plain implementation of [GarsavanAd].
 */
data class GarsavanAdDto(
    override val adUnitId: String,
    override val revenue: Double?,
    override val networkName: String?,
    override val placementTag: String?,
    override val adFormat: String,
    override val creativeId: String?,
    override val latency: Long?,
    override val networkPlacement: String? = null,
    override val revenuePrecision: String? = null,
    override val waterfallInfo: GarsavanAdWaterfallInfo? = null,
    override val overrideBidFloor: Double? = null,
) : GarsavanAd
