/*
 * Pushes a fixed set of sample events through an EventRepository, covering seven kinds: session
 * start, install, purchase, impression, custom, partial state update and full state update. Each
 * event goes out through the repository's log extension functions rather than being built as an
 * event object here. Product, amount, ad fields and JSON payload maps are all hard-coded literals.
 * The session start payload carries a debug flag set to true and a manual_test source, which marks
 * this data as test data inside the payload itself.
 */
package com.garsavan.unity_bridge

import com.garsavan.ads.internal.repository.logCustomEvent
import com.garsavan.ads.internal.repository.logFullStateUpdateEvent
import com.garsavan.ads.internal.repository.logImpressionEvent
import com.garsavan.ads.internal.repository.logInstallEvent
import com.garsavan.ads.internal.repository.logPartialStateUpdateEvent
import com.garsavan.ads.internal.repository.logPurchaseEvent
import com.garsavan.ads.internal.repository.logSessionStartEvent
import com.garsavan.internal.repository.EventRepository
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds no fields, so `sendAll` can be called any number of times, and each call issues the same
 * seven log calls again.
 */
internal object MockEventsPayload {

    /**
     * Awaits each log call before starting the next, so events reach the repository in the listed
     * order. If one call throws, the exception leaves `sendAll` and the later events are not
     * logged. The install call passes no arguments. Both state updates set coins to 1500, and the
     * full update adds gems, level and premium keys.
     */
    suspend fun sendAll(repository: EventRepository) {

        // -------------------------------------------------------
        // 1. Session Start Mock
        // -------------------------------------------------------
        repository.logSessionStartEvent(
            customPayload = mapOf(
                "debug" to JsonPrimitive(true),
                "source" to JsonPrimitive("manual_test")
            )
        )

        // -------------------------------------------------------
        // 2. Install Mock
        // -------------------------------------------------------
        repository.logInstallEvent()

        // -------------------------------------------------------
        // 3. Purchase Mock
        // -------------------------------------------------------
        repository.logPurchaseEvent(
            productId = "coins_100",
            currencyCode = "USD",
            totalAmount = 4.99,
            status = "success",
            referenceId = "order_123",
            customPayload = mapOf(
                "coupon" to JsonPrimitive("NY2025")
            )
        )

        // -------------------------------------------------------
        // 4. Impression Mock
        // -------------------------------------------------------
        repository.logImpressionEvent(
            value = 0.025,
            type = "rewarded",
            mediator = "applovin",
            source = "unity_ads",
            placement = "reward_screen",
            customPayload = mapOf(
                "ad_unit" to JsonPrimitive("rewarded_01"),
                "country" to JsonPrimitive("US")
            )
        )

        // -------------------------------------------------------
        // 5. Custom Event Mock
        // -------------------------------------------------------
        repository.logCustomEvent(
            eventType = "levelCompleted",
            customPayload = mapOf(
                "level" to JsonPrimitive(5),
                "difficulty" to JsonPrimitive("hard"),
                "timeSpentSec" to JsonPrimitive(123)
            )
        )

        // -------------------------------------------------------
        // 6. Partial State Update Mock
        // -------------------------------------------------------
        repository.logPartialStateUpdateEvent(
            userStateAttributes = mapOf(
                "coins" to JsonPrimitive(1500),
                "lives" to JsonPrimitive(3),
                "vip" to JsonPrimitive(false)
            )
        )

        // -------------------------------------------------------
        // 7. Full State Update Mock
        // -------------------------------------------------------
        repository.logFullStateUpdateEvent(
            userStateAttributes = mapOf(
                "coins" to JsonPrimitive(1500),
                "gems" to JsonPrimitive(20),
                "level" to JsonPrimitive(5),
                "premium" to JsonPrimitive(false)
            )
        )
    }
}
