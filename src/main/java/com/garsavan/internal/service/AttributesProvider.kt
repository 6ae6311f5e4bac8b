package com.garsavan.internal.service

import com.garsavan.internal.backend.model.EnvironmentAttributes

internal interface AttributesProvider {
    /**
     * Suspending, so callers must run inside a coroutine.
     */
    suspend fun get(): EnvironmentAttributes
    
    /**
     * Updates the last activity timestamp.
     */
    suspend fun updateActivityTime()
    
    /**
     * Explicitly forces a check for session expiration or start.
     */
    suspend fun refreshSession()
}
