/*
 * Sends log calls to Android Logcat, and for info, warn and error also to registered listeners.
 * Output is on when the enableLogs flag is set or a debug system property reads true, and
 * forceLogging overrides both. Each message is prefixed with the calling method's name, found from
 * the current stack trace. Listener callbacks are posted to the main looper, so they run on the
 * main thread after the log call returns.
 */
package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

internal object GarsavanLogger {

    private val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val adb: Adb by lazy { AdbImpl() }

    @Volatile
    @JvmStatic
    var enableLogs: Boolean = false

    /**
     * Either switch turns output on; the property stays false until AdbImpl's background read
     * finishes.
     */
    private fun isLoggingEnabled() = adb.isLogsPropertyEnabled || enableLogs

    interface LoggerListener {
        fun onLog(tag: String, msg: String)
    }

    /**
     * Copy-on-write lets listeners change while fireListeners iterates; adding one listener twice
     * keeps a single entry.
     */
    private val listeners = CopyOnWriteArraySet<LoggerListener>()

    @JvmStatic
    fun addListener(loggerListener: LoggerListener) {
        listeners.add(loggerListener)
    }

    @JvmStatic
    fun removeListener(loggerListener: LoggerListener) {
        listeners.remove(loggerListener)
    }

    /**
     * Writes to Logcat only; unlike info, warn and error, it notifies no listeners.
     */
    fun debug(
        tag: String = TAG,
        msg: String,
        forceLogging: Boolean = false,
    ) {
        // forceLogging lets this one call through even when both switches are off.
        if (!isLoggingEnabled() && !forceLogging) return
        val formattedTag = tag.postfixWithTagName()
        val formattedMsg = msg.prefixWithMethodName()
        Log.d(formattedTag, formattedMsg)
    }

    @JvmStatic
    @JvmOverloads
    fun info(
        tag: String,
        msg: String,
        forceLogging: Boolean = false,
    ) {
        if (!isLoggingEnabled() && !forceLogging) return
        val formattedTag = tag.postfixWithTagName()
        val formattedMsg = msg.prefixWithMethodName()
        Log.i(formattedTag, formattedMsg)
        fireListeners(formattedTag, formattedMsg)
    }

    fun warn(
        tag: String = TAG,
        msg: String,
        exception: Throwable? = null,
        forceLogging: Boolean = false,
    ) {
        if (!isLoggingEnabled() && !forceLogging) return
        val formattedTag = tag.postfixWithTagName()
        val formattedMsg = msg.prefixWithMethodName()
        Log.w(formattedTag, formattedMsg, exception)
        fireListeners(formattedTag, formattedMsg)
    }

    fun error(
        tag: String = TAG,
        msg: String,
        exception: Throwable? = null,
        forceLogging: Boolean = false,
    ) {
        if (!isLoggingEnabled() && !forceLogging) return
        val formattedTag = tag.postfixWithTagName()
        val formattedMsg = msg.prefixWithMethodName()
        Log.e(formattedTag, formattedMsg, exception)
        fireListeners(formattedTag, formattedMsg)
    }

    @JvmStatic
    @JvmOverloads
    fun tlog(msg: String, throwable: Throwable? = null) {
        throwable?.apply {
            // Trims the throwable's own stack to com.garsavan frames in place. tlog ignores the
            // logging switches.
            stackTrace = stackTrace
                .filter { it.className.startsWith("com.garsavan") }
                .toTypedArray()
        }
        Log.i("==tlog==", msg.prefixWithMethodName(), throwable)
    }

    // CONTEXTUAL STACK TRACE
    private fun getCallingMethodName(): String {
        // Resolves the first stack frame outside GarsavanLogger, which is the code that called the
        // logging method.
        val stackTraceElement = findMostRelevantStackTrace(getStackTraceElements())
        val name = stackTraceElement.className
        val clazz = Class.forName(name)
        clazz.canonicalName
        clazz.isAnonymousClass
        clazz.declaredMethods
        clazz.declaringClass
        clazz.enclosingClass
        // For a coroutine frame in com.garsavan.Foo$bar$1, the trailing $1 is dropped and "bar" is
        // kept; for emit, the text between the first two dollar signs is used.
        return when (stackTraceElement.methodName) {
            "invokeSuspend" -> "\\$\\d+$".toRegex().replace(name, "").substringAfterLast("$")
            "emit" -> extractBetweenDollars(name)
            else -> stackTraceElement.methodName
        }
    }

    private fun extractBetweenDollars(input: String): String {
        val startIndex = input.indexOf('$')
        // A name with fewer than two dollar signs fails these checks, and prefixWithMethodName
        // then logs the message without a prefix.
        check(startIndex != -1)
        val endIndex = input.indexOf('$', startIndex + 1)
        check(endIndex != -1)
        return input.substring(startIndex + 1, endIndex)
    }

    private fun String.postfixWithTagName(): String {
        // A tag already containing "Garsavan" in any case is kept. Otherwise "Auth" becomes
        // "AuthGarsavan", but only for callers in com.garsavan.
        val mayBeGarsavanContext = !this.contains(TAG, ignoreCase = true)
        return if (
            mayBeGarsavanContext &&
            findMostRelevantStackTrace(getStackTraceElements()).className.startsWith("com.garsavan")
        ) "$this$TAG"
        else this
    }

    private fun String.prefixWithMethodName(): String {
        return try {
            "[${getCallingMethodName()}] $this"
        } catch (exception: Exception) {
            this
        }
    }

    private fun findMostRelevantStackTrace(stackTraceArray: Array<StackTraceElement>): StackTraceElement {
        for (stackTraceElement in stackTraceArray) {
            // Frames of the logger's own methods carry its class name; nested classes such as
            // lambdas do not match and count as callers.
            if (stackTraceElement.className != this.javaClass.canonicalName)
                return stackTraceElement
        }
        return stackTraceArray.first()
    }

    private fun getStackTraceElements(): Array<StackTraceElement> {
        return Throwable().stackTrace
    }

    private fun fireListeners(tag: String, msg: String) {
        // Makes one post per listener; the tag is re-suffixed on the main thread, where the
        // original caller's frames are gone.
        listeners.forEach { uiHandler.post { it.onLog(tag.postfixWithTagName(), msg) } }
    }

    private const val TAG = "Garsavan"

    // The property that will control the logging behaviour.
    interface Adb {
        var isLogsPropertyEnabled: Boolean
    }

    private class AdbImpl : Adb {

        companion object {
            private const val PROPERTY_GARSAVAN_ENABLE_LOGS = "debug.garsavan.internal_logging"
        }

        @Volatile
        override var isLogsPropertyEnabled: Boolean = false

        init {
            // Runs the property lookup once, off the caller's thread, at the first use of adb.
            thread { isLogsPropertyEnabled = canShowLogs() }
        }

        private fun canShowLogs(): Boolean {
            val enableLogsProperty =
                AndroidHandler.getAndroidSystemProperty(PROPERTY_GARSAVAN_ENABLE_LOGS)
            // Only "true" in any letter case enables logs; a missing property reads as null and
            // gives false.
            return enableLogsProperty.toBoolean()
        }
    }
}
