/*
 * Checks the debug-log limiter: a full bucket grants exactly its capacity in a burst, and after a
 * wait long enough to refill more than that, it again grants only its capacity.
 */
package com.garsavan.events

import com.garsavan.internal.debug.TokenBucket
import org.junit.Assert.assertEquals
import org.junit.Test

/** The limiter in front of remote debug logs. */
class TokenBucketTest {

    @Test
    fun burstUpToCapacityThenRefillsButNeverAboveCapacity() {
        val bucket = TokenBucket(capacity = 2, refillPerSecond = 10.0)
        assertEquals(listOf(true, true, false), List(3) { bucket.tryAcquire() })
        // 300 ms at 10/s would bring 3 tokens back; the bucket holds at most 2.
        val end = System.nanoTime() + 300_000_000
        while (System.nanoTime() < end) Thread.onSpinWait()
        assertEquals(listOf(true, true, false), List(3) { bucket.tryAcquire() })
    }
}
