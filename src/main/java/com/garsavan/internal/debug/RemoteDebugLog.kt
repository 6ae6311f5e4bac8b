/*
 * Defines a sink for coded log events at four levels, each taking an optional attribute map, with
 * warn and error also accepting an optional throwable. Noop is the implementation that discards
 * every call.
 */
package com.garsavan.internal.debug

/**
 * Debug event sink for log events meant for a remote system.
 */
internal interface RemoteDebugLog {
    /**
     * attributes defaults to an empty map, never null.
     */
    fun info(code: String, message: String, attributes: Map<String, Any?> = emptyMap())

    fun debug(code: String, message: String, attributes: Map<String, Any?> = emptyMap())

    /**
     * warn and error default throwable to null, so callers may pass only a code and a message.
     */
    fun warn(
        code: String,
        message: String,
        throwable: Throwable? = null,
        attributes: Map<String, Any?> = emptyMap()
    )

    fun error(
        code: String,
        message: String,
        throwable: Throwable? = null,
        attributes: Map<String, Any?> = emptyMap()
    )

    /**
     * Ordinals rise in declaration order, from DEBUG at 0 to ERROR at 3.
     */
    enum class Severity {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Overrides leave out the default values because Kotlin takes them from the interface, so
     * calls through Noop may still omit arguments.
     */
    object Noop : RemoteDebugLog {
        override fun info(code: String, message: String, attributes: Map<String, Any?>) = Unit
        override fun debug(code: String, message: String, attributes: Map<String, Any?>) = Unit
        override fun warn(
            code: String,
            message: String,
            throwable: Throwable?,
            attributes: Map<String, Any?>
        ) = Unit

        override fun error(
            code: String,
            message: String,
            throwable: Throwable?,
            attributes: Map<String, Any?>
        ) = Unit
    }
}
