/*
 * Enforces show limits for rewarded and interstitial ads, using time-windowed rules from the
 * current ad-format configuration. logAdShown prepends each non-holdout show time to that format's
 * in-memory log, so the log runs newest first. canShowAd checks the enabled flag, the delay since
 * this object was created and every frequency limit against that log. Holdout calls skip both the
 * logging and every check.
 */
package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.backend.model.TimeUnit
import com.garsavan.internal.service.TimeProvider

internal class AdRulesImpl(
  private val timeProvider: TimeProvider,
  private val getAdsConfigurationAdFormats: () -> AdFormats?,
) : AdRules {
  private val rewardedAdsTimeLog = mutableListOf<Long>()

  private val interstitialAdsTimeLog = mutableListOf<Long>()

  /**
   * The first-show delay is measured from this instant, which is fixed when the instance is
   * constructed.
   */
  private val startTime = timeProvider.currentTimeMillis()

  override fun logAdShown(
    adFormat: GarsavanAdFormatType,
    isHoldout: Boolean,
  ) {
    if (isHoldout) return

    val currentTime = timeProvider.currentTimeMillis()

    when (adFormat) {
      GarsavanAdFormatType.REWARD -> {
        rewardedAdsTimeLog.add(0, currentTime)
      }

      GarsavanAdFormatType.INTER -> {
        interstitialAdsTimeLog.add(0, currentTime)
      }

      else -> { // Do nothing
      }
    }
  }

  override fun canShowAd(
    adFormat: GarsavanAdFormatType,
    isHoldout: Boolean,
  ): Boolean {
    if (isHoldout) return true

    // With no configuration yet, every format is allowed; a format other than rewarded or
    // interstitial, or one with no entry in the configuration, is refused.
    val adFormats = getAdsConfigurationAdFormats() ?: return true

    val config =
      when (adFormat) {
        GarsavanAdFormatType.REWARD -> adFormats.rewarded
        GarsavanAdFormatType.INTER -> adFormats.interstitial
        else -> null
      } ?: return false

    if (!config.enabled) {
      return false
    }

    // Integer division truncates: 2999 ms since start counts as 2 seconds, so a firstShowDelay of
    // 3 still blocks.
    val secondsSinceStart = (timeProvider.currentTimeMillis() - startTime) / 1000

    if (secondsSinceStart < config.firstShowDelay) {
      return false
    }

    val timeLog =
      when (adFormat) {
        GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog
        GarsavanAdFormatType.INTER -> interstitialAdsTimeLog
        else -> null
      } ?: return false

    val currentTime = timeProvider.currentTimeMillis()

    for (limitConfig in config.limits) {
      // A limit missing its amount or its count is skipped rather than treated as blocking.
      val amount = limitConfig.amount ?: continue
      val limit = limitConfig.limit ?: continue

      val intervalMillis =
        when (limitConfig.unit) {
          TimeUnit.SECOND -> amount * 1000L
          TimeUnit.MINUTE -> amount * 60 * 1000L
          TimeUnit.HOUR -> amount * 3600 * 1000L
        }

      // Because entries are prepended, the first timestamp outside the window ends the scan.
      // Example: a limit of 3 per 10 MINUTE gives 600000 ms, and shows 1, 4 and 9 minutes ago
      // bring the count to 3 and block.
      var countInInterval = 0
      for (timestamp in timeLog) {
        if (currentTime - timestamp <= intervalMillis) {
          countInInterval++
          if (countInInterval >= limit) {
            return false
          }
        } else {
          break
        }
      }
    }

    return true
  }
}
