/*
 * Wraps a string-returning function; each invoke() call runs it again rather than caching.
 */
package com.garsavan.internal.service

internal class CountryCodeProvider(private val function: () -> String) {
    operator fun invoke(): String = function()
}
