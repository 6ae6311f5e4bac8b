/*
 * Supplies wall-clock milliseconds to code that depends on TimeProvider.
 */
package com.garsavan.internal.service

internal class SystemTimeProvider : TimeProvider {
  override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
