package com.garsavan.unity_bridge

import com.garsavan.ads.GarsavanAd

/**
 * Unity-side listener for ad review creative ids (AppLovin MAX).
 */
fun interface UnityAdReviewListener {
  /**
   * Called when a creative id was generated for [ad].
   */
  fun onCreativeIdGenerated(creativeId: String, ad: GarsavanAd)
}
