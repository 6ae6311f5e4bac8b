package com.garsavan.internal.service

/**
 * This is a layer of abstraction around time
 */
internal interface TimeProvider {
  /**
   * Milliseconds; callers subtract two readings to measure elapsed time.
   */
  fun currentTimeMillis(): Long
}
