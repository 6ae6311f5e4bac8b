/*
 * Keeps one user's config/init response, optionally with a fetch-strategy response and its request
 * id, as a single JSON string in local storage under a per-user key. Both save overloads stamp the
 * current time and go through persist, which overwrites the stored entry. get decodes it and
 * returns null when it is absent, unreadable or seven or more days old; clear deletes it. Storage
 * and serialization exceptions are logged rather than thrown.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Manages caching of config/init responses.
 * Caches are user-specific and expire after 7 days.
 */
internal class ConfigCache(
    private val localStorage: LocalStorage,
    private val timeProvider: TimeProvider,
    userId: String,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // One key per user id, so different users' entries never overwrite each other.
    private val cacheKey = "$KEY_CACHE_PREFIX$userId"

    companion object {
        private const val TAG = "ConfigCache"
        const val KEY_CACHE_PREFIX = "config_cache_"
        /**
         * Equals 604,800,000 ms.
         */
        const val CACHE_EXPIRY_MS = 7 * 24 * 60 * 60 * 1000L // 7 days
    }

    @Serializable
    data class CachedData(
        val initResponse: ConfigInitResponse,
        val strategyResponse: FetchStrategyResponse? = null,
        val strategyRequestId: String? = null,
        val timestamp: Long,
    )

    /**
     * Save init response to cache.
     */
    suspend fun save(init: ConfigInitResponse) {
        persist(CachedData(initResponse = init, timestamp = timeProvider.currentTimeMillis()))
    }

    /**
     * Save both init and strategy responses to cache.
     */
    suspend fun save(
        init: ConfigInitResponse,
        strategy: FetchStrategyResponse,
        requestId: String,
    ) {
        persist(
            CachedData(
                initResponse = init,
                strategyResponse = strategy,
                strategyRequestId = requestId,
                timestamp = timeProvider.currentTimeMillis(),
            ),
        )
    }

    // Each save replaces the whole entry, so an init-only save drops any strategy and request id
    // stored earlier.
    private suspend fun persist(data: CachedData) {
        try {
            val serialized = json.encodeToString(CachedData.serializer(), data)
            localStorage.put(cacheKey, serialized)
            GarsavanLogger.info(TAG, "Cache saved")
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Failed to save cache: ${e.message}", e)
        }
    }

    /**
     * Get cached data if available and not expired.
     * @return Cached data or null if missing/expired/corrupt.
     */
    suspend fun get(): CachedData? = getCachedData()

    /**
     * Clear cached data.
     */
    suspend fun clear() {
        try {
            localStorage.delete(cacheKey)
            GarsavanLogger.info(TAG, "Cleared cached data")
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Failed to clear cache: ${e.message}", e)
        }
    }

    private suspend fun getCachedData(): CachedData? {
        return try {
            // The empty default stands for a missing key, which is reported as no cache.
            val jsonString = localStorage.get(cacheKey, "")
            if (jsonString.isEmpty()) return null

            val cached = json.decodeFromString<CachedData>(jsonString)
            val now = timeProvider.currentTimeMillis()
            // A timestamp later than now gives a negative age, so the entry counts as fresh.
            val ageMs = now - cached.timestamp

            // An entry saved exactly 7 days ago has ageMs 604,800,000, which meets the limit and
            // is treated as expired; the stale entry stays in storage.
            if (ageMs >= CACHE_EXPIRY_MS) {
                // Integer division truncates, so an age of 7.5 days logs 180h.
                val ageHours = ageMs / 1000 / 60 / 60
                GarsavanLogger.info(TAG, "Cache expired (age: ${ageHours}h)")
                return null
            }

            cached
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Failed to read cache: ${e.message}", e)
            null
        }
    }
}
