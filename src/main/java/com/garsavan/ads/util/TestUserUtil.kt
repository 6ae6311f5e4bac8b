package com.garsavan.ads.util

/**
 * Utility to manage the Player ID for testing.
 * It checks for a system property and, if found, overrides the provided user ID.
 */
object TestUserUtil {

    const val TAG = "TEST_USER_UTIL"
    const val TEST_USER_ID_PROP = "debug.garsavan.test_user_id"

    /**
     * Resolves the Player ID to be used.
     * If Android System Property "debug.garsavan.test_user_id" is set, its value is used.
     * Otherwise, the provided userId is used.
     *
     * @param userId The user ID provided by the integrator.
     * @return The user ID to use, potentially overridden by the system property.
     */
    fun resolvePlayerId(userId: String): String {
        // Read on every call and not cached, so a changed property takes effect on the next call.
        val testUserIdFromProp = AndroidHandler.getAndroidSystemProperty(
            TEST_USER_ID_PROP
        )

        // A missing, empty, blank or unreadable property falls back to userId. Any other value
        // replaces userId.
        return if (!testUserIdFromProp.isNullOrBlank()) {
            // Shown only when logging is enabled by flag or property.
            GarsavanLogger.debug(TAG, "Using test user ID from system property: $testUserIdFromProp")
            testUserIdFromProp
        } else {
            GarsavanLogger.debug(
                TAG,
                "System property '$TEST_USER_ID_PROP' not found or empty via reflection. Using provided userId: $userId"
            )
            userId
        }
    }
}
