package com.garsavan.ads.internal.backend.model

import androidx.annotation.VisibleForTesting
import kotlinx.serialization.Serializable

/**
 * Backend config response that wraps the ad units response.
 */

@Serializable
internal data class ConfigResponse(
    val adUnitsResponse: AdUnitsResponse
)

/**
 * Distinct key strings for the AppLovin and LevelPlay ad units config; tests may read them.
 */
@VisibleForTesting
const val applovinAdUnitsConfigKey = "adunits_applovin"
@VisibleForTesting
const val levelplayAdUnitsConfigKey = "adunits_levelplay"
