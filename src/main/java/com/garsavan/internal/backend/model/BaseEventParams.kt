/*
 * Bundles an event's id, time, app id and user id into one value.
 */
package com.garsavan.internal.backend.model

internal data class BaseEventParams(
    val eventId: String,

    val eventTime: Long,

    val appId: String,

    val userId: String,
)
