package com.garsavan.ads.internal.adapter

import kotlinx.coroutines.flow.Flow

/**
 * Represents a show session.
 *
 * @param servedAd Snapshot of the served ad configuration.
 * @param events A Flow of [ShowEvent]s that can be observed.
 */
internal data class ShowSession(
    val servedAd: ServedAdSnapshot?,
    val events: Flow<ShowEvent>
)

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
