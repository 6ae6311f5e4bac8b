/*
 * Holds a serializable record of an ad being hidden, carrying the shared AdEvent fields plus an
 * optional placement tag.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "adHidden" identifies this subtype when an AdEvent is encoded or decoded
 * polymorphically.
 */
@Serializable
@SerialName("adHidden")
internal data class AdHiddenEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val requestId: String,
    override val adLoadId: String,
    override val cpmFloorAdUnitId: String,
    override val adFormat: String,
    override val adSource: String?,
    override val creativeId: String?,
    override val mediationCountryCode: String? = null,
    override val isHoldout: Boolean?,
    override val initOutcome: InitOutcome?,
    val placementTag: String?,
    override val environmentAttributes: EnvironmentAttributes? = null
) : AdEvent() {
    /**
     * Forces eventType into the output even though it always equals its default, which encoders
     * such as kotlinx Json drop unless encodeDefaults is enabled.
     */
    @EncodeDefault
    override val eventType: String = "adHidden"
}
