package com.garsavan.internal.service

/**
 * Interface to provide the Google Advertising ID (GAID).
 */
interface GaidProvider {
    /**
     * Retrieves the GAID.
     * Returns null if unavailable or if the user has opted out of ad tracking.
     */
    suspend fun getGaid(): String?
}
