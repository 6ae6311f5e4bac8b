// Stand-in for LevelPlay's LevelPlayImpressionDataListener: what an impression listener implements.
package com.unity3d.mediation.impression

interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
