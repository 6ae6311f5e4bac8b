package com.garsavan

/**
 * The result of SDK initialization.
 *
 * @property smartFloors The smart floors state, or null in analytics-only mode.
 * @property internalUserId The internal user id in use, if any.
 */
data class GarsavanInitResponse(
    val smartFloors: GarsavanSmartFloors?,
    val internalUserId: String?,
)
