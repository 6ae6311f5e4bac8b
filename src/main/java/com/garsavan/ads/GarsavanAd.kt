package com.garsavan.ads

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
