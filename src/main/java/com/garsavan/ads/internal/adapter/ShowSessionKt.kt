@file:JvmName("ShowSessionKt")

package com.garsavan.ads.internal.adapter

/**
 * Returns a snapshot of the currently served ad including bid floor,
 * fallback mode and consent decisions.
 */
internal fun FullscreenAd.toServedAdSnapshot(): ServedAdSnapshot = ServedAdSnapshot(
    overrideBidFloor = overrideBidFloor,
    isFallback = isFallback,
    actualBidFloor = bidFloor,
    consentSnapshot = consentSnapshot
)
