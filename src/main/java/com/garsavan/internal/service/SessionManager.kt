package com.garsavan.internal.service

import com.garsavan.internal.storage.LocalStorage
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Service to manage session counting and durations.
 * 
 * A session is a period of activity bounded by inactivity.
 * A new session begins when:
 * 1. The app is first launched.
 * 2. The time since the last user activity exceeds the timeout (30 minutes).
 */
internal class SessionManager(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider
) {
    /**
     * Serialises the read-modify-write of stored keys so concurrent calls cannot count one session
     * twice.
     */
    private val mutex = Mutex()

    companion object {
        private const val KEY_SESSION_COUNT = "garsavan_sess_count"
        private const val KEY_LAST_SESSION_LENGTH = "garsavan_last_sess_len"
        private const val KEY_LAST_ACTIVITY_TIME = "garsavan_last_activity"
        private const val KEY_CURRENT_SESSION_START = "garsavan_curr_sess_start"
        
        // 30 minutes timeout
        private const val SESSION_TIMEOUT_MS = 30L * 60L * 1000L
    }

    suspend fun getSessionCount(): Long {
        // The default of 1 matches what the first new session stores (0 + 1).
        return storage.get(KEY_SESSION_COUNT, 1L)
    }

    suspend fun getLastSessionLength(): Long {
        return storage.get(KEY_LAST_SESSION_LENGTH, 0L)
    }

    /**
     * Updates the session state.
     * Checks for timeout and handles session transition if needed.
     */
    suspend fun refreshSession() = mutex.withLock {
        checkAndStartNewSessionIfNeeded()
    }

    /**
     * Updates the last activity timestamp.
     */
    suspend fun updateActivityTime() = mutex.withLock {
        // The check must read the old timestamp first. Writing now first would make the gap zero,
        // so no timeout could ever be seen.
        checkAndStartNewSessionIfNeeded()
        val now = timeProvider.currentTimeMillis()
        storage.put(KEY_LAST_ACTIVITY_TIME, now)
    }

    private suspend fun checkAndStartNewSessionIfNeeded() {
        val now = timeProvider.currentTimeMillis()
        val lastActivityTime = storage.get(KEY_LAST_ACTIVITY_TIME, 0L)
        
        // Handle clock skew: negative difference should be treated as timeout (new session)
        val timeSinceLastActivity = if (now < lastActivityTime) {
             SESSION_TIMEOUT_MS + 1
        } else {
             now - lastActivityTime
        }

        // A stored 0 means no activity yet, so the first call always starts a session. Exactly 30
        // minutes idle counts as expired.
        if (lastActivityTime == 0L || timeSinceLastActivity >= SESSION_TIMEOUT_MS) {
            // Start a new session
            startNewSessionInternal(now, lastActivityTime)
        }
    }

    private suspend fun startNewSessionInternal(now: Long, lastActivityTime: Long) {
        val currentSessionStart = storage.get(KEY_CURRENT_SESSION_START, 0L)
        
        // Calculate length of the PREVIOUS session if valid
        if (currentSessionStart > 0 && lastActivityTime > 0) {
            // Measured to the last activity rather than now, so idle time is excluded. For
            // example, start 1000 and last activity 61000 give 60 seconds.
            val prevLengthMs = lastActivityTime - currentSessionStart
            // Clamped because a clock moving backwards can put the start after the last activity.
            val prevLengthSec = (prevLengthMs / 1000).coerceAtLeast(0)
            
            // Save the completed previous session length
            storage.put(KEY_LAST_SESSION_LENGTH, prevLengthSec)
        }

        // Increment Session Count
        val currentCount = storage.get(KEY_SESSION_COUNT, 0L)
        storage.put(KEY_SESSION_COUNT, currentCount + 1)
        
        // Start new session tracking
        storage.put(KEY_CURRENT_SESSION_START, now)
        storage.put(KEY_LAST_ACTIVITY_TIME, now)
    }
}
