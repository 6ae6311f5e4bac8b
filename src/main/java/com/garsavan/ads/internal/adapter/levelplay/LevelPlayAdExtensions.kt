/*
 * Converts LevelPlay SDK ad info, impression data and ad errors into this library's
 * GarsavanAdInternal and GarsavanAdError types, and forwards an ad's country to an optional
 * callback. Both ad mappers pass requestId, adLoadId, adFormat and the optional bid floor straight
 * through, and leave latency and waterfall info null. Impression data supplies a placement, and a
 * null mediationAdUnitId becomes an empty ad unit id. Error mapping copies the message and code
 * and takes the ad unit id from the caller.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData

// --- LevelPlayAdInfo → GarsavanAdInternal ---

internal fun LevelPlayAdInfo.notifyCountry(onCountryReceived: ((String) -> Unit)?) {
    val code = this.country
    // Empty or whitespace-only countries are dropped; any other value is passed on exactly as
    // given, for example "us" stays lowercase here.
    if (code.isNotBlank()) {
        // With a null callback the reported country is simply ignored.
        onCountryReceived?.invoke(code)
    }
}

/**
 * Maps load-time ad info. Placement, latency and waterfall info are always null here, and a
 * blank precision becomes null rather than an empty string.
 */
internal fun LevelPlayAdInfo.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    adFormat: String,
    overrideBidFloor: Double? = null
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId = requestId,
    adLoadId = adLoadId,
    adUnitId = adUnitId,
    revenue = this.revenue,
    networkName = adNetwork,
    placementTag = null,
    adFormat = adFormat,
    creativeId = creativeId,
    latency = null,
    revenuePrecision = precision.takeIf { !it.isNullOrBlank() },
    waterfallInfo = null,
    overrideBidFloor = overrideBidFloor
)

// --- LevelPlayImpressionData → GarsavanAdInternal ---

internal fun LevelPlayImpressionData.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    adFormat: String,
    overrideBidFloor: Double? = null
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId = requestId,
    adLoadId = adLoadId,
    adUnitId = mediationAdUnitId ?: "",
    revenue = revenue,
    networkName = adNetwork,
    placementTag = placement,
    adFormat = adFormat,
    creativeId = creativeId,
    latency = null,
    revenuePrecision = precision.takeIf { !it.isNullOrBlank() },
    waterfallInfo = null,
    overrideBidFloor = overrideBidFloor
)

// --- LevelPlayAdError → GarsavanAdError ---

internal fun LevelPlayAdError.toGarsavanAdError(adUnitId: String?): GarsavanAdError =
    GarsavanAdError(
        message = errorMessage,
        adUnitId = adUnitId,
        code = errorCode
    )
