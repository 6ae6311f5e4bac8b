/*
 * Defines the sealed base type for serializable event records and an extension that attaches
 * environment attributes to any concrete event. Every subclass supplies the shared identity, app,
 * user and timing fields. The extension's when has no else branch, so adding a subclass breaks
 * compilation until it gets a branch.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal sealed class BaseEvent {
    @SerialName("eventType")
    abstract val eventType: String

    @SerialName("eventId")
    abstract val eventId: String

    @SerialName("appId")
    abstract val appId: String

    @SerialName("eventTime")
    abstract val eventTime: Long

    @SerialName("userId")
    abstract val userId: String

    /**
     * Nullable, so an event can exist without attributes; withEnvironmentAttributes below sets
     * them by copying.
     */
    abstract val environmentAttributes: EnvironmentAttributes?
}

/**
 * Builds a new instance through each data class's copy, leaving the receiver unchanged; e.g. an
 * InstallEvent yields an InstallEvent with only environmentAttributes replaced.
 */
internal fun BaseEvent.withEnvironmentAttributes(attrs: EnvironmentAttributes): BaseEvent =
    when (this) {
        is Event -> copy(environmentAttributes = attrs)
        is PurchaseEvent -> copy(environmentAttributes = attrs)
        is SessionStartEvent -> copy(environmentAttributes = attrs)
        is InstallEvent -> copy(environmentAttributes = attrs)
        is ImpressionEvent -> copy(environmentAttributes = attrs)
        is CustomEvent -> copy(environmentAttributes = attrs)
        is FullStateUpdateEvent -> copy(environmentAttributes = attrs)
        is PartialStateUpdateEvent -> copy(environmentAttributes = attrs)
        is AdClickedEvent -> copy(environmentAttributes = attrs)
        is AdHiddenEvent -> copy(environmentAttributes = attrs)
        is AdShowFailedEvent -> copy(environmentAttributes = attrs)
        is BidResponseEvent -> copy(environmentAttributes = attrs)
        is EstimatedAdRevenueEvent -> copy(environmentAttributes = attrs)
        is AdReviewCreativeIdGeneratedEvent -> copy(environmentAttributes = attrs)
        is SdkInitializeAttemptEvent -> copy(environmentAttributes = attrs)
        is SdkInitializeFailedEvent -> copy(environmentAttributes = attrs)
        is SdkInitializeCompletedEvent -> copy(environmentAttributes = attrs)
        is EventEvictionEvent -> copy(environmentAttributes = attrs)
    }
