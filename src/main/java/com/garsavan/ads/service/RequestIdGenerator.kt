package com.garsavan.ads.service

import java.util.UUID

/** Generates unique request ids. */
class RequestIdGenerator {
  /**
   * Generates a new request id.
   * Currently, a UUID.
   */
  operator fun invoke(): String {
    // Random UUIDs make collisions between calls negligible.
    return UUID.randomUUID().toString()
  }
}
