/*
 * Rate-limits calls with a token count that refills lazily: each tryAcquire first adds whatever
 * refill was earned since the previous call.
 */
package com.garsavan.internal.debug

/**
 * Thread-safe token bucket rate limiter. It starts full, so up to [capacity] calls pass at once;
 * after that tokens come back at [refillPerSecond], never above [capacity].
 */
internal class TokenBucket(
    private val capacity: Int,
    private val refillPerSecond: Double,
) {
    private var tokens: Double = capacity.toDouble()
    private var lastRefillNanos: Long = System.nanoTime()

    /**
     * Takes one token if one is available. Returns false, taking nothing, when the bucket is empty.
     */
    @Synchronized
    fun tryAcquire(): Boolean {
        val now = System.nanoTime()
        val elapsedSeconds = (now - lastRefillNanos) / 1_000_000_000.0
        // The refill is computed on each call. With capacity 2 and a rate of 0.5 per second, two
        // quick calls drain the bucket, a call 1 s later sees 0.5 and fails, and a call 2 s after
        // draining sees 1.0 and succeeds.
        tokens = (tokens + elapsedSeconds * refillPerSecond).coerceAtMost(capacity.toDouble())
        lastRefillNanos = now
        if (tokens < 1.0) return false
        tokens -= 1.0
        return true
    }
}
