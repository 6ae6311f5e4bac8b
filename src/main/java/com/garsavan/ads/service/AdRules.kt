/*
 * Contract for recording ad shows and checking whether a format may show.
 */
package com.garsavan.ads.service

import com.garsavan.ads.GarsavanAdFormatType

internal interface AdRules {
  fun logAdShown(adFormat: GarsavanAdFormatType)
  fun canShowAd(adFormat: GarsavanAdFormatType): Boolean
}
