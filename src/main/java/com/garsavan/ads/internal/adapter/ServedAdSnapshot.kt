package com.garsavan.ads.internal.adapter

import com.garsavan.ads.internal.ConsentSnapshot

/**
 * The floors, fallback flag and consent of the ad instance at the moment it was shown.
 */
internal data class ServedAdSnapshot(
    val overrideBidFloor: Double?,
    val isFallback: Boolean,
    val actualBidFloor: Double,
    val consentSnapshot: ConsentSnapshot,
)
