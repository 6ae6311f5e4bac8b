package com.garsavan.ads.service

/**
 * Get the country code
 */
class CountryCodeProvider(
  private val function: () -> String
) {
  /**
   * Calls the wrapped function on every invocation, so the result is never cached.
   */
  operator fun invoke(): String = function()
}
