/*
 * Provides two Android helpers: one builds a Handler on the calling thread's Looper, and the other
 * reads a system property by reflection.
 */
package com.garsavan.ads.util

import android.os.Handler
import android.os.Looper
import android.text.TextUtils

object AndroidHandler {

    fun createHandler(): Handler {
        val looper = Looper.myLooper() ?: throw IllegalStateException(
            "Can't create handler inside thread " + Thread.currentThread() + " that has not called Looper.prepare()")
        return Handler(looper)
    }

    /**
     * Returns null when the property is empty, or when any Exception is thrown during the
     * reflective lookup or call.
     */
    fun getAndroidSystemProperty(key: String): String? {
        var value: String? = null
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            value = get.invoke(null, key) as String
            if (TextUtils.isEmpty(value)) {
                value = null
            }
        } catch (e: Exception) {
        }
        return value
    }
}
