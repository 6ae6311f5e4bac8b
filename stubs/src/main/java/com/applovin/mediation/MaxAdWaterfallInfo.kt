// Stand-in for AppLovin MAX's waterfall types (MaxAdWaterfallInfo, MaxNetworkResponseInfo, MaxMediatedNetworkInfo); the stand-in's ads carry no waterfall.
package com.applovin.mediation

/**
 * AppLovin MAX's waterfall info also gives getLoadedAd, which is not declared here.
 */
interface MaxAdWaterfallInfo {
    val name: String
    val testName: String
    val latencyMillis: Long
    val networkResponses: List<MaxNetworkResponseInfo>
}

interface MaxNetworkResponseInfo {
    val adLoadState: AdLoadState
    val mediatedNetwork: MaxMediatedNetworkInfo?
    val isBidding: Boolean
    val latencyMillis: Long
    val error: MaxError?

    enum class AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }
}

interface MaxMediatedNetworkInfo {
    val name: String?
    val adapterClassName: String?
    val adapterVersion: String?
    val sdkVersion: String?
    val initializationStatus: InitializationStatus?

    interface InitializationStatus {
        val code: Int
    }
}
