/*
 * Reads a test user id from an Android system property and returns it only when it holds non-blank
 * text.
 */
package com.garsavan.internal.service

import androidx.annotation.VisibleForTesting
import com.garsavan.internal.util.AndroidHandler

internal class TestUserChecker {

    companion object {
        @VisibleForTesting
        internal const val TEST_USER_ID_PROP = "debug.garsavan.test_user_id"
    }

    fun getTestUserId(): String? {
        val testUserId = AndroidHandler.getAndroidSystemProperty(TEST_USER_ID_PROP)
        // A whitespace-only value such as "  " becomes null.
        return testUserId?.takeIf { it.isNotBlank() }
    }
}
