/*
 * Loads one fullscreen ad per call: it creates a request id, fetches ad unit ids from config,
 * passes them to the fullscreen adapter and maps the result to a LoadEvent. A config failure gives
 * an Error that carries the request id, an adapter failure gives a NoFill, and success gives the
 * public ad built from the internal one.
 */
package com.garsavan.ads.service

import android.content.Context
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.LoadEvent
import com.garsavan.ads.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.util.GarsavanLogger

internal class AdLoader(
  private val configRepository: ConfigRepository,
  private val fullscreenAdapter: FullscreenAdapter,
  private val adFormatType: GarsavanAdFormatType,
  private val requestIdGenerator: RequestIdGenerator
) {


  private var _requestId: String = ""

  suspend fun load(
    context: Context,
    placementFormat: GarsavanAdFormatType
  ): LoadEvent {

    // Each call gets a fresh id, also kept in _requestId, and the same id goes to both the config
    // fetch and the adapter.
    val requestId = requestIdGenerator.invoke().also { _requestId = it }

    // Ad unit ids are looked up by the constructor's adFormatType, not by the placementFormat
    // argument.
    val adUnitIdsResult = configRepository.fetchAdUnitIds(adFormatType, requestId)
    adUnitIdsResult.exceptionOrNull()?.let {
      return LoadEvent.Error(requestId, it.message ?: "Unknown error")
    }

    val adUnitIds = adUnitIdsResult.getOrThrow()

    GarsavanLogger.info(TAG, "AdUnitIds to be used for fetching $adFormatType $adUnitIds")
    val result = fullscreenAdapter.loadAd(
      adFormatType,
      placementFormat,
      context,
      adUnitIds,
      requestId
    )

   result.exceptionOrNull()?.let {
      return LoadEvent.NoFill( it.message ?: "Unknown error")
    }

    return LoadEvent.Success(
      garsavanAd = result.getOrThrow().toGarsavanAd()
    )
  }

  private fun GarsavanAdInternal.toGarsavanAd(): GarsavanAd {
    return GarsavanAd.createGarsavanAd(adUnitId, revenue, networkName, placementTag, adFormat, creativeId, latency)
  }
  companion object {
    private const val TAG = "AdLoader"
  }
}
