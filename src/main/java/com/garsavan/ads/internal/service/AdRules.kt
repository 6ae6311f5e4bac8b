/*
 * Records shown ads per format and decides whether a format may show now.
 */
package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType

internal interface AdRules {
  fun logAdShown(
    adFormat: GarsavanAdFormatType,
    isHoldout: Boolean,
  )

  fun canShowAd(
    adFormat: GarsavanAdFormatType,
    isHoldout: Boolean,
  ): Boolean
}
