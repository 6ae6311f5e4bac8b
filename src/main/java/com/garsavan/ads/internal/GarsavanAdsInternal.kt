/*
 * Extends GarsavanAds internally with a suspending initialize that takes a Result and a user id.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAds

internal interface GarsavanAdsInternal : GarsavanAds {
    suspend fun initialize(result: Result<Any>, userId: String)
}
