/*
 * Writes log messages to Android logcat when either a public flag or a debug system property turns
 * logging on. Each call may add the suffix "Garsavan" to the tag and puts the calling method's
 * name, in brackets, before the message; both steps walk a fresh stack trace. info, warn and error
 * also post the formatted pair to registered listeners on the main thread. debug does not notify
 * listeners, and tlog ignores both the switches and the listeners.
 */
package com.garsavan.ads.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.concurrent.thread

object GarsavanLogger {

    /**
     * Bound to the main Looper, so listener callbacks run on the UI thread no matter which thread
     * logged.
     */
    private val uiHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Built on the first gated log call, which is when its property read starts; calls made before
     * that thread finishes see false.
     */
    private val adb by lazy { AdbImpl() }


    /**
     * Enable logs either by cmd or this flag
     * <br></br>adb shell setprop debug.garsavan.internal_logging true
     *
     */
    @JvmStatic
    var enableLogs = false

    private const val TAG = "Garsavan"
    /**
     * A copy-on-write set lets listeners be added or removed while fireListeners iterates, and
     * keeps only one entry for a listener added twice.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArraySet<LoggerListener>()

    private fun isLoggingEnabled(): Boolean {
        return adb.isLogsPropertyEnabled || enableLogs
    }

    @JvmStatic
    fun addListener(loggerListener: LoggerListener) {
        listeners.add(loggerListener)
    }

    @JvmStatic
    fun removeListener(loggerListener: LoggerListener) {
        listeners.remove(loggerListener)
    }

    fun debug(tag: String = TAG, msg: String, forceLogging: Boolean = false) {
        // forceLogging writes the line even when both switches are off.
        if (!isLoggingEnabled() && !forceLogging) return
        val formattedTag = postfixWithTagName(tag)
        val formattedMsg = prefixWithMethodName(msg)
        Log.d(formattedTag, formattedMsg)
    }

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, msg: String, forceLogging: Boolean = false) {
        if (!isLoggingEnabled() && !forceLogging) return
        val formattedTag = postfixWithTagName(tag)
        val formattedMsg = prefixWithMethodName(msg)
        Log.i(formattedTag, formattedMsg)
        fireListeners(formattedTag, formattedMsg)
    }

    fun warn(
        tag: String = TAG,
        msg: String,
        exception: Throwable? = null,
        forceLogging: Boolean = false
    ) {
        if (!isLoggingEnabled() && !forceLogging) return
        val formattedTag = postfixWithTagName(tag)
        val formattedMsg = prefixWithMethodName(msg)
        Log.w(formattedTag, formattedMsg, exception)
        fireListeners(formattedTag, formattedMsg)
    }

    fun error(
        tag: String = TAG,
        msg: String,
        exception: Throwable? = null,
        forceLogging: Boolean = false
    ) {
        if (!isLoggingEnabled() && !forceLogging) return
        val formattedTag = postfixWithTagName(tag)
        val formattedMsg = prefixWithMethodName(msg)
        Log.e(formattedTag, formattedMsg, exception)
        fireListeners(formattedTag, formattedMsg)
    }

    @JvmStatic
    @JvmOverloads
    fun tlog(msg: String, throwable: Throwable? = null) {
        // Rewrites the given throwable's own stack trace to keep only com.garsavan frames. tlog
        // ignores the logging switches.
        throwable?.let { t ->
            val stack = t.stackTrace.filter {
                it.className.startsWith("com.garsavan")
            }.toTypedArray()
            t.stackTrace = stack
        }
        val formattedMsg = prefixWithMethodName(msg)
        Log.i("==tlog==", formattedMsg, throwable)

    }

    /**
     * Picks a name based on the caller frame's method. For "invokeSuspend" it uses the class name,
     * so "a.B$load$1" becomes "load". For "emit" it uses the text between the first two dollar
     * signs. Any other frame keeps its own method name. Exceptions thrown here, such as from
     * Class.forName, are caught by prefixWithMethodName.
     */
    private fun getCallingMethodName(): String {
        val stackTraceArray = getStackTraceElements()
        val mostRelevantIndex = findMostRelevantStackTrace(stackTraceArray)

        val className = stackTraceArray[mostRelevantIndex].className

        var methodName = ""
        stackTraceArray[mostRelevantIndex].methodName

        Class.forName(className).let { clazz ->


            val canonicalName = clazz.canonicalName
            val isAnonymousClass = clazz.isAnonymousClass
            val classDeclaredMethods = clazz.declaredMethods
            val declaringClass = clazz.declaringClass
            val enclosingClass = clazz.enclosingClass

            // if anonymous function
            if (stackTraceArray[mostRelevantIndex].methodName == "invokeSuspend") {
                methodName = className
                    .removeSuffix("\$1")
                    .substringAfterLast("$")
            } else if (stackTraceArray[mostRelevantIndex].methodName == "emit") {
                methodName = extractBetweenDollars(className)
            } else {
                methodName = stackTraceArray[mostRelevantIndex].methodName
            }


        }

        return methodName
    }

    /**
     * A name with fewer than two dollar signs, such as "a.B$c", fails a check and throws
     * IllegalStateException, so the message is logged without a prefix.
     */
    private fun extractBetweenDollars(input: String): String {
        val firstDollarIndex = input.indexOf('$')
        check(firstDollarIndex != -1)
        val secondDollarIndex = input.indexOf('$', firstDollarIndex + 1)
        check(secondDollarIndex != -1)
        // Extract substring between the two indexes, exclusive
        return input.substring(firstDollarIndex + 1, secondDollarIndex)
    }

    private fun postfixWithTagName(tag: String): String {
        // The match ignores case, so tags already containing "garsavan" stay as they are. Otherwise
        // "Ads" becomes "AdsGarsavan" when the caller frame is in com.garsavan.
        if (!tag.contains(TAG, true)) {
            val stackTraceArray = getStackTraceElements()
            val mostRelevantIndex = findMostRelevantStackTrace(stackTraceArray)

            // Tags from callers outside com.garsavan are left as they are.
            if (stackTraceArray[mostRelevantIndex].className.startsWith("com.garsavan")) {
                return "$tag$TAG"
            }
        }
        return tag
    }

    private fun prefixWithMethodName(msg: String): String {
        // If the lookup throws an Exception, the bare message is logged.
        return try {
            "[${getCallingMethodName()}] $msg"
        } catch (e: Exception) {
            msg
        }
    }



    private fun findMostRelevantStackTrace(stackTraceArray: Array<StackTraceElement>): Int {
        // First frame outside the logger itself, or the first frame if there is none.
        return stackTraceArray.indexOfFirst {
            // javaClass is the logger object's own class, so its frames are skipped;
            // [GarsavanLogger, GarsavanLogger, com.garsavan.X] gives 2.
            val excludeThis = javaClass.canonicalName
            it.className != excludeThis
        }.takeIf { it != -1 } ?: 0
    }

    private fun getStackTraceElements() = Throwable().stackTrace

    private fun fireListeners(tag: String, msg: String) {
        // Posts one task per listener; if there are no listeners, nothing is posted.
        listeners.forEach { listener ->
            uiHandler.post {
                // The tag was already suffixed where that applied, so listeners get logcat's tag.
                listener.onLog(tag, msg)
            }
        }
    }

    interface LoggerListener {
        fun onLog(tag: String, msg: String)
    }

    interface Adb {
        var isLogsPropertyEnabled: Boolean
    }

    internal class AdbImpl : Adb {

        @Volatile
        override var isLogsPropertyEnabled: Boolean = false

        init {
            thread {
                isLogsPropertyEnabled = canShowLogs()
            }
        }

        private fun canShowLogs(): Boolean {
            val enableLogsProperty = AndroidHandler.getAndroidSystemProperty(PROPERTY_GARSAVAN_ENABLE_LOGS)
            // parseBoolean is true only for "true", ignoring case, so a null or any other value
            // gives false.
            return java.lang.Boolean.parseBoolean(enableLogsProperty)
        }

        companion object {
            private const val PROPERTY_GARSAVAN_ENABLE_LOGS = "debug.garsavan.internal_logging"
        }
    }
}
