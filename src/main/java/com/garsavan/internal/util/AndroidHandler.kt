package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper
import android.text.TextUtils

internal object AndroidHandler {

    /** Creates an Android Handler and ensures it is associated with the MAIN Looper. */
    fun createHandler(): Handler {
        return Handler(Looper.getMainLooper())
    }

    /**
     * SystemProperties is not in the public SDK, so it is reached by reflection. Empty values and
     * any failure give null.
     */
    fun getAndroidSystemProperty(key: String): String? {
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            // The receiver is null because the get method is static.
            return (method.invoke(null, key) as String)
                .takeIf { !TextUtils.isEmpty(it) }
        } catch (_: Exception) {
            return null
        }
    }
}
