package com.garsavan.ads.internal.service

import kotlin.ranges.coerceAtMost

/**
 * Manages exponential backoff delays with a maximum cap.
 *
 * Implements exponential backoff strategy for retry operations,
 * doubling the delay up to a configured maximum.
 */
internal class BackoffManager(
  private val maxBackoffMs: Long = MAX_BACKOFF_MS,
  private val skipInitialZero: Boolean = false,
) {
  /**
   * Without skipInitialZero the first call returns 0, so the first retry happens at once.
   */
  private val initialBackoffMs: Long = if (skipInitialZero) FIRST_BACKOFF_MS else 0L

  private var currentBackoffMs = initialBackoffMs

  /**
   * Returns the current backoff delay in milliseconds and advances to the next backoff level
   * by doubling it up to the configured maximum.
   *
   * @return The backoff delay in milliseconds
   */
  fun getNextBackoffMillis(): Long {
    val delay = currentBackoffMs
    // Zero is moved to 2000 because doubling it would stay 0. With defaults the delays run 0,
    // 2000, 4000 and so on up to 64000, then stay at 64000.
    currentBackoffMs = if (currentBackoffMs == 0L) FIRST_BACKOFF_MS else (currentBackoffMs * 2).coerceAtMost(maxBackoffMs)
    return delay
  }

  /**
   * Resets the backoff delay to its initial value.
   */
  fun reset() {
    currentBackoffMs = initialBackoffMs
  }

  internal companion object {
    const val MAX_BACKOFF_MS = 64000L
    const val FIRST_BACKOFF_MS = 2000L
  }
}
