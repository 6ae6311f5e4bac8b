/*
 * Names a waterfall and its test, with its latency in milliseconds and each network's response.
 */
package com.garsavan.ads

data class GarsavanAdWaterfallInfo(
    val name: String,
    val testName: String,
    val latencyMillis: Long,
    val networkResponses: List<GarsavanAdNetworkResponse>
)
