// Stand-in helper for AppLovin MAX: the MaxAd and MaxError objects this stand-in hands to listeners.
package com.applovin.mediation

internal data class StandInMaxAd(
    override val adUnitId: String,
    override val format: MaxAdFormat,
    override val revenue: Double,
    override val requestLatencyMillis: Long,
    override val placement: String? = null,
    override val creativeId: String? = null,
) : MaxAd {
    /**
     * Fixed here, while real MAX ads report the serving network, its placement, precision and
     * waterfall.
     */
    override val networkName get() = "AppLovin"
    override val revenuePrecision get() = "exact"
    override val networkPlacement get() = ""
    override val waterfall: MaxAdWaterfallInfo? get() = null
}

internal data class StandInMaxError(
    override val code: Int,
    override val message: String,
    override val requestLatencyMillis: Long,
) : MaxError {
    companion object {
        fun noFill(latencyMillis: Long) = StandInMaxError(204, "No Fill", latencyMillis)

        fun notReady() = StandInMaxError(-24, "Ad not ready", 0)
    }
}
