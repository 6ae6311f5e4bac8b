/*
 * Serializable config-init reply: a required holdout flag plus optional mediation and ad-unit
 * settings.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigInitResponse(
    val inHoldout: Boolean,
    val applovin: ApplovinMediationSettings? = null,
    val levelplay: LevelPlayMediationSettings? = null,
    val adUnitsRegistered: AdUnitsRegistered? = null,
)
