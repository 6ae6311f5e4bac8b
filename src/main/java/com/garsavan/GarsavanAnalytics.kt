package com.garsavan

/**
 * Analytics API. Custom payloads and state attributes are passed as JSON object strings.
 */
interface GarsavanAnalytics {
    /**
     * Logs a purchase.
     */
    fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?,
    )

    /**
     * Logs the start of a session.
     */
    fun logSessionStartEvent(customPayloadJson: String?)

    /**
     * Logs an install.
     */
    fun logInstallEvent(customPayloadJson: String?)

    /**
     * Logs an ad impression.
     */
    fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?,
    )

    /**
     * Logs a custom event; [eventType] must contain only letters in camelCase.
     */
    fun logCustomEvent(eventType: String, customPayloadJson: String?)

    /**
     * Logs a full update of the user state attributes in [userStateAttributesJson].
     */
    fun logFullStateUpdateEvent(userStateAttributesJson: String)

    /**
     * Logs a partial update of the user state attributes in [userStateAttributesJson].
     */
    fun logPartialStateUpdateEvent(userStateAttributesJson: String)
}
