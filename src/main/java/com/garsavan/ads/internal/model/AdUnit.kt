/*
 * Holds one ad unit's floors, flags and load timeout. It is decoded by kotlinx.serialization, so
 * any key missing from the JSON takes its constructor default; for example, {"adUnitId":"a"} gives
 * a floor of 0.0 and a 300-second timeout.
 */
package com.garsavan.ads.internal.model

import kotlinx.serialization.Serializable

/**
 * One strategy ad unit, as decoded from `/fetchStrategy` or built on the client. Only [adUnitId]
 * is needed; the floors default to 0.0 and no override, the flags to off, and the load timeout to
 * 300 seconds.
 */
@Serializable
internal data class AdUnit(
    val adUnitId: String = "",
    val bidFloor: Double = 0.0,
    val overrideBidFloor: Double? = null,
    val isFallback: Boolean = false,
    val inCooldownGroup: Boolean = false,
    val timeoutSecs: Long = DEFAULT_TIMEOUT_SECS,
) {
    /** False for a blank id; such units are dropped from the strategy. Not serialized. */
    val hasUsableAdUnitId: Boolean
        get() = adUnitId.isNotBlank()

    companion object {
        // The default for timeoutSecs, in seconds.
        const val DEFAULT_TIMEOUT_SECS = 300L
    }
}
