/*
 * Declares the fields shared by every serializable ad event, as a sealed subclass of BaseEvent.
 * adFormat is the only field that cannot be null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal sealed class AdEvent : BaseEvent() {
    abstract val requestId: String?
    abstract val adLoadId: String?
    abstract val cpmFloorAdUnitId: String?
    abstract val adFormat: String
    abstract val adSource: String?
    abstract val creativeId: String?
    abstract val mediationCountryCode: String?
    abstract val isHoldout: Boolean?
    abstract val initOutcome: InitOutcome?
}
