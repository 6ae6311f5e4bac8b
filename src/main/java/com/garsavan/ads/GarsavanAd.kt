package com.garsavan.ads

/**
 * A loaded or shown ad, as handed to the app's callbacks.
 */
interface GarsavanAd {
    /** The ad unit id. */
    val adUnitId: String

    /** The revenue of the ad, if known. */
    val revenue: Double?

    /** The name of the network that served the ad. */
    val networkName: String?

    /** The placement the ad was shown with. */
    val placementTag: String?

    /** The ad format label. */
    val adFormat: String

    /** The creative id, if known. */
    val creativeId: String?

    /** The load latency in milliseconds. */
    val latency: Long?

    /** The network's own placement id. */
    val networkPlacement: String? get() = null

    /** The precision of [revenue]. */
    val revenuePrecision: String? get() = null

    /** The waterfall that produced the ad. */
    val waterfallInfo: GarsavanAdWaterfallInfo? get() = null

    /** The bid floor the ad was loaded with, when overridden. */
    val overrideBidFloor: Double? get() = null

    companion object {
        /**
         * Creates an ad from its values.
         */
        internal fun createGarsavanAd(
            adUnitId: String,
            revenue: Double?,
            networkName: String?,
            placementTag: String?,
            adFormat: String,
            creativeId: String?,
            latency: Long?,
        ): GarsavanAd = GarsavanAdDto(adUnitId, revenue, networkName, placementTag, adFormat, creativeId, latency)
    }
}

/**
 * Arguments are positional, so their order must match GarsavanAdDto; requestId and adLoadId are
 * dropped.
 */
fun GarsavanAdInternal.toGarsavanAd(): GarsavanAd = GarsavanAdDto(
    adUnitId,
    revenue,
    networkName,
    placementTag,
    adFormat,
    creativeId,
    latency,
    networkPlacement,
    revenuePrecision,
    waterfallInfo,
    overrideBidFloor,
)
