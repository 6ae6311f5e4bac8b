package com.garsavan.internal.debug

/**
 * Transport for remote debug log bodies.
 */
internal interface DebugLogClient {
    /**
     * Sends one JSON body; returns true only when the backend accepted it. Failures return false
     * instead of throwing; cancellation is rethrown.
     */
    suspend fun send(jsonBody: String): Boolean
}
