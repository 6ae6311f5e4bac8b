/*
 * Closed set of three ad-load outcomes; only Error also carries the request id.
 */
package com.garsavan.ads.adapter

import com.garsavan.ads.GarsavanAd

sealed class LoadEvent {
    data class Success(val garsavanAd: GarsavanAd) : LoadEvent()
    data class NoFill(val error: String) : LoadEvent()
    data class Error(val requestId: String, val error: String) : LoadEvent()
}
