/*
 * Wraps a DebugLogData payload in one serializable object under a "data" key.
 */
package com.garsavan.internal.debug

import kotlinx.serialization.Serializable

@Serializable
internal data class DebugLogEnvelope(
    val data: DebugLogData,
)
