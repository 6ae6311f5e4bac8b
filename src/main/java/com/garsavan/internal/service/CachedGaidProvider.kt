package com.garsavan.internal.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wraps GaidProvider to provide a cached value.
 * It fetches the GAID once on creation and then returns the cached value.
 */
class CachedGaidProvider(
    private val gaidProvider: GaidProvider,
    scope: CoroutineScope
) {
    // Null until the launched fetch completes.
    @Volatile
    private var cachedGaid: String? = null

    init {
        // Launch a coroutine to fetch it once.
        scope.launch {
            cachedGaid = gaidProvider.getGaid()
        }
    }

    /**
     * Never suspends or blocks. Returns null until the fetch finishes, and keeps returning null if
     * the provider yields null.
     */
    fun getCached(): String? {
        return cachedGaid
    }
}
