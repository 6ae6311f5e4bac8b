/*
 * Converts AppLovin MAX ad, error, waterfall and per-network response objects into Garsavan data
 * objects. The ad conversion nests the waterfall conversion, which converts each network response
 * in turn, and each response's load state goes through the private state-to-string mapper. The
 * functions keep no state, so they can be called in any order.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxMediatedNetworkInfo
import com.applovin.mediation.MaxNetworkResponseInfo
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.garsavan.ads.GarsavanAdNetworkResponse
import com.garsavan.ads.GarsavanAdWaterfallInfo

// Extension functions that translate AppLovin MAX native types into pure
// Garsavan types.

internal fun MaxAd.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    overrideBidFloor: Double? = null,
    adFormat: String? = null,
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId = requestId,
    adLoadId = adLoadId,
    adUnitId = adUnitId,
    revenue = revenue,
    networkName = networkName,
    placementTag = placement,
    adFormat = adFormat ?: this.format.label,
    creativeId = creativeId,
    latency = requestLatencyMillis,
    networkPlacement = networkPlacement.takeIf { it.isNotBlank() },
    revenuePrecision = revenuePrecision.takeIf { it.isNotBlank() },
    waterfallInfo = waterfall?.toGarsavanWaterfallInfo(),
    overrideBidFloor = overrideBidFloor,
)

/**
 * The caller supplies the ad unit id, which may be null, and it is passed through unchanged with
 * the MAX error's message and code.
 */
internal fun MaxError.toGarsavanAdError(adUnitId: String?): GarsavanAdError = GarsavanAdError(
    message = message,
    adUnitId = adUnitId,
    code = code,
)

/**
 * Network responses keep their original order, one output entry per input entry, so an empty list
 * stays empty.
 */
internal fun MaxAdWaterfallInfo.toGarsavanWaterfallInfo(): GarsavanAdWaterfallInfo = GarsavanAdWaterfallInfo(
    name = name,
    testName = testName,
    latencyMillis = latencyMillis,
    networkResponses = networkResponses.map { it.toGarsavanNetworkResponse() },
)

// Maps the MAX load state to the string sent over the wire.
private fun MaxNetworkResponseInfo.AdLoadState.toWireString(): String = when (this) {
    // Any state other than these three falls to the else branch and is also sent as
    // "not_attempted".
    MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED -> "not_attempted"
    MaxNetworkResponseInfo.AdLoadState.AD_LOADED -> "loaded"
    MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD -> "failed_to_load"
    else -> "not_attempted"
}

/**
 * With no mediated network, the four name and version strings become empty and
 * initializationStatus becomes -1. With no error, errorCode and errorMessage stay null.
 */
internal fun MaxNetworkResponseInfo.toGarsavanNetworkResponse(): GarsavanAdNetworkResponse = GarsavanAdNetworkResponse(
    adLoadState = adLoadState.toWireString(),
    networkName = mediatedNetwork?.name.orEmpty(),
    adapterClassName = mediatedNetwork?.adapterClassName.orEmpty(),
    adapterVersion = mediatedNetwork?.adapterVersion.orEmpty(),
    sdkVersion = mediatedNetwork?.sdkVersion.orEmpty(),
    initializationStatus = mediatedNetwork?.initializationStatus?.code ?: -1,
    isBidding = isBidding,
    latencyMillis = latencyMillis,
    errorCode = error?.code,
    errorMessage = error?.message,
)
