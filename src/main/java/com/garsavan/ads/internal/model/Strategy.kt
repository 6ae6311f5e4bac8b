/*
 * Turns a fetched backend strategy response into an immutable set of per-format ad configurations.
 * fromResponse passes each format's nullable ad-unit list and settings through buildAdTypeConfig,
 * which drops unusable units and fills in default settings. configFor then picks the config for a
 * requested format type. A Strategy built directly gets a default-constructed AdTypeConfig for any
 * format it leaves out.
 */
package com.garsavan.ads.internal.model

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.AdFormatSettings
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.util.GarsavanLogger

/**
 * fromResponse fills every format field, so these defaults matter only when a Strategy is
 * constructed directly; requestId is carried unchanged from the caller.
 */
internal data class Strategy(
  val requestId: String,
  val interstitial: AdTypeConfig = AdTypeConfig(),
  val rewarded: AdTypeConfig = AdTypeConfig(),
  val banner: AdTypeConfig = AdTypeConfig(),
  val mrec: AdTypeConfig = AdTypeConfig(),
  val appOpen: AdTypeConfig = AdTypeConfig(),
) {
  /**
   * The when must stay exhaustive over GarsavanAdFormatType, so a new format type needs a branch
   * here.
   */
  fun configFor(adFormatType: GarsavanAdFormatType): AdTypeConfig =
    when (adFormatType) {
      // Each branch returns the matching field as-is; appOpen has no branch here and is reached
      // only through its property.
      GarsavanAdFormatType.INTER -> interstitial
      GarsavanAdFormatType.REWARD -> rewarded
      GarsavanAdFormatType.BANNER -> banner
      GarsavanAdFormatType.MREC -> mrec
    }

  companion object {
    private const val TAG = "Strategy"

    const val DEFAULT_COOLDOWN_SECONDS = 20

    const val DEFAULT_LOW_CPM_SHOW_PERCENTAGE = 0.0f

    /**
     * Each of the five formats reads its units and its settings under the same name. A null
     * adUnits or settings block on the response makes every format fall back to an empty unit list
     * or to default settings.
     */
    fun fromResponse(
      requestId: String,
      response: FetchStrategyResponse,
    ): Strategy =
      Strategy(
        requestId = requestId,
        interstitial =
          buildAdTypeConfig(
            response.adUnits?.interstitial,
            response.settings?.interstitial,
          ),
        rewarded =
          buildAdTypeConfig(
            response.adUnits?.rewarded,
            response.settings?.rewarded,
          ),
        banner =
          buildAdTypeConfig(
            response.adUnits?.banner,
            response.settings?.banner,
          ),
        mrec =
          buildAdTypeConfig(
            response.adUnits?.mrec,
            response.settings?.mrec,
          ),
        appOpen =
          buildAdTypeConfig(
            response.adUnits?.appOpen,
            response.settings?.appOpen,
          ),
      )

    /**
     * Builds an immutable ad-type configuration from nullable backend fields.
     * Missing cooldowns default to 20 seconds. Missing low CPM show percentages
     * default to 0%. Ad units without a usable ad unit ID are ignored.
     */
    private fun buildAdTypeConfig(
      adUnits: List<AdUnit>?,
      settings: AdFormatSettings?,
    ): AdTypeConfig {
      val requestedAdUnits = adUnits ?: emptyList()
      val usableAdUnits = requestedAdUnits.filter { it.hasUsableAdUnitId }
      // Example: five units with two passing the filter give droppedCount 3 and one warning for
      // this format; with a null list both sizes are 0 and nothing is logged.
      val droppedCount = requestedAdUnits.size - usableAdUnits.size
      if (droppedCount > 0) {
        GarsavanLogger.warn(TAG, "Ignoring $droppedCount strategy ad unit(s) with blank adUnitId")
      }

      // Each setting falls back on its own, so a settings block with only cooldownSeconds set
      // still gets the default low CPM percentage and swapRvInter false.
      val cooldownSeconds = settings?.cooldownSeconds ?: DEFAULT_COOLDOWN_SECONDS
      val lowCpmShowPercentage = settings?.lowCpmShowPercentage ?: DEFAULT_LOW_CPM_SHOW_PERCENTAGE
      val swapRvInter = settings?.swapRvInter ?: false

      return AdTypeConfig(
        adUnits = usableAdUnits,
        cooldownSeconds = cooldownSeconds,
        lowCpmShowPercentage = lowCpmShowPercentage,
        swapRvInter = swapRvInter,
      )
    }
  }
}
