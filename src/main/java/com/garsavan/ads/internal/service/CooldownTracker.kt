/*
 * Keeps one last-attempt timestamp per ad format in a concurrent map. recordCooldownAttempt
 * overwrites it, reset clears it, and isInCooldown compares it against the wall clock.
 */
package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks the last cooldown-eligible attempt time for each ad format.
 */
class CooldownTracker {
  private val lastCooldownAttemptTimes = ConcurrentHashMap<GarsavanAdFormatType, Long>()

  fun isInCooldown(
    adFormatType: GarsavanAdFormatType,
    cooldownSeconds: Int,
  ): Boolean {
    // A non-positive cooldown, or a format never recorded or since reset, is never in cooldown.
    if (cooldownSeconds <= 0) return false

    val lastAttemptTime = lastCooldownAttemptTimes[adFormatType] ?: return false
    val currentTime = System.currentTimeMillis()
    // Example: a 20-second cooldown with the last attempt 15000 ms ago gives 15000 < 20000, so
    // true; at exactly 20000 ms it ends.
    return (currentTime - lastAttemptTime) < cooldownSeconds * 1000L
  }

  fun recordCooldownAttempt(adFormatType: GarsavanAdFormatType) {
    lastCooldownAttemptTimes[adFormatType] = System.currentTimeMillis()
  }

  fun reset(adFormatType: GarsavanAdFormatType) {
    lastCooldownAttemptTimes.remove(adFormatType)
  }
}
