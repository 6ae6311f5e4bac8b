// Stand-in for AppLovin MAX's MaxAd: the loaded ad the SDK hands to listeners.
package com.applovin.mediation

/**
 * AppLovin MAX's MaxAd has more members, such as getSize, that are not declared here.
 */
interface MaxAd {
    val adUnitId: String
    val format: MaxAdFormat
    val networkName: String
    val revenue: Double
    val revenuePrecision: String
    val placement: String?
    val creativeId: String?
    val networkPlacement: String
    val requestLatencyMillis: Long
    val waterfall: MaxAdWaterfallInfo?
}
