// Stand-in for LevelPlay's LevelPlayImpressionData: the impression (with revenue) reported to impression listeners.
package com.unity3d.mediation.impression

/**
 * Far fewer fields than LevelPlay's impression data.
 */
class LevelPlayImpressionData(
    val mediationAdUnitId: String?,
    val revenue: Double?,
    val adNetwork: String? = null,
    val placement: String? = null,
    val creativeId: String? = null,
    val precision: String? = null,
)
