// Stand-in for LevelPlay's LevelPlayAdInfo: the ad a LevelPlay listener is told about.
package com.unity3d.mediation

class LevelPlayAdInfo(
    val adUnitId: String,
    val revenue: Double,
    val country: String,
    val adNetwork: String? = null,
    val creativeId: String? = null,
    val precision: String? = null,
)
