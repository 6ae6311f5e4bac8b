// Stand-in for AppLovin MAX's MaxError: a load or display error.
package com.applovin.mediation

/**
 * AppLovin MAX's MaxError also has getWaterfall and getMediatedNetworkErrorCode.
 */
interface MaxError {
    val code: Int
    val message: String
    val requestLatencyMillis: Long
}
