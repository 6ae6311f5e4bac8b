/*
 * Extends the public ad with request and load ids and offers a placeholder ad for failures that
 * have none.
 */
package com.garsavan.ads

import com.garsavan.internal.backend.model.InitOutcome

/**
 * An ad as the SDK tracks it: a [GarsavanAd] plus the ids of its request and load.
 */
interface GarsavanAdInternal : GarsavanAd {
    /** The id of the request the ad belongs to. */
    val requestId: String

    /** The id of the load attempt that produced the ad. */
    val adLoadId: String get() = ""

    /**
     * The placeholder's adUnitId, adFormat and both ids are empty strings and its revenue,
     * network, placement, creative and latency are null. Example: brief() on it prints " ()
     * revenue=null network=null placement=null".
     */
    companion object {
        /**
         * Creates a placeholder ad for failures that have no ad, with empty ids and no values.
         * [initOutcome] belongs to the failure being reported; the ad itself has no field for it.
         */
        internal fun createEmptyGarsavanAd(initOutcome: InitOutcome? = null): GarsavanAdInternal =
            GarsavanAdInternalDto(
                requestId = "",
                adLoadId = "",
                adUnitId = "",
                revenue = null,
                networkName = null,
                placementTag = null,
                adFormat = "",
                creativeId = null,
                latency = null,
            )
    }
}
