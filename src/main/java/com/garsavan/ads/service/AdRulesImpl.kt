/*
 * Decides whether a rewarded or interstitial ad may be shown, using remote format config and an
 * in-memory log of show times for each format. Call logAdShown after each show so that canShowAd
 * can count shows inside each configured time window.
 */
package com.garsavan.ads.service

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.ads.internal.backend.model.TimeUnit
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.internal.service.TimeProvider

internal class AdRulesImpl(
  private val configRepository: ConfigRepository,
  private val timeProvider: TimeProvider,
) : AdRules {

  private val rewardedAdsTimeLog = mutableListOf<Long>()
  private val interstitialAdsTimeLog = mutableListOf<Long>()
  /**
   * The first-show delay counts from when this object was created.
   */
  private val startTime = timeProvider.currentTimeMillis()

  override fun logAdShown(adFormat: GarsavanAdFormatType) {
    val now = timeProvider.currentTimeMillis()
    when (adFormat) {
      REWARD -> rewardedAdsTimeLog.add(0, now)
      INTER -> interstitialAdsTimeLog.add(0, now)
      else -> {}
    }
  }

  override fun canShowAd(adFormat: GarsavanAdFormatType): Boolean {
    // With no config at all every format is allowed, but a format without its own config entry is
    // blocked.
    val adFormats = configRepository.adFormats ?: return true

    val adFormatConfig = when (adFormat) {
      REWARD -> adFormats.rewarded
      INTER -> adFormats.interstitial
      else -> null
    } ?: return false

    if (!adFormatConfig.enabled) {
      return false
    }

    // Integer division truncates, so 4999 ms gives 4 s and a firstShowDelay of 5 still blocks.
    val elapsedSeconds = (timeProvider.currentTimeMillis() - startTime) / 1000

    if (elapsedSeconds < adFormatConfig.firstShowDelay) {
      return false
    }

    val timeLog = when (adFormat) {
      REWARD -> rewardedAdsTimeLog
      INTER -> interstitialAdsTimeLog
      else -> return false
    }

    val now = timeProvider.currentTimeMillis()

    adFormatConfig.limits.forEach { limitConfig ->
      val amount = limitConfig.amount ?: return@forEach
      val limitCount = limitConfig.limit ?: return@forEach
      val unit = limitConfig.unit

      val limitWindowMs = when (unit) {
        TimeUnit.SECOND -> amount * 1000L
        TimeUnit.MINUTE -> amount * 60 * 1000L
        TimeUnit.HOUR -> amount * 3600 * 1000L
      }

      // Timestamps are stored newest first, so stop at the first one outside the window
      var adsInWindow = 0
      for (timestamp in timeLog) {
        if (now - timestamp <= limitWindowMs) {
          adsInWindow++
          if (adsInWindow >= limitCount) {
            // With limit 3, two shows in the window still allow another, but a third blocks.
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
