/*
 * Serializable holder for optional applovin and levelplay ad settings, each null when missing.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class Ads(
    val applovin: ApplovinAd? = null,
    val levelplay: LevelPlayAd? = null,
)
