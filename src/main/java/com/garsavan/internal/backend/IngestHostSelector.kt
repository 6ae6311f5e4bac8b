package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger

/** Picks the ingest host to send to and moves on to the next one when the current host fails. */
internal class IngestHostSelector(private val hosts: List<IngestHost>) {

    init {
        // current indexes into hosts, so an empty list is rejected here rather than on first read.
        require(hosts.isNotEmpty()) { "at least one ingest host is required" }
    }

    @Volatile
    private var index = 0

    @Volatile
    private var consecutiveFailures = 0

    val current: IngestHost get() = hosts[index]

    /**
     * A failure has to recur before anything moves; the host switches only
     * after [FAILURES_BEFORE_SWITCH] consecutive failures.
     */
    @Synchronized
    fun onUnreachable(): IngestHost? {
        consecutiveFailures += 1
        // The first failure returns null; the second one switches.
        if (consecutiveFailures < FAILURES_BEFORE_SWITCH) return null
        return advance("unreachable")
    }

    /** Reachable but not answering on time; switches right away. */
    @Synchronized
    fun onStalled(): IngestHost? = advance("stalled")

    /**
     * A server error from any host other than the first counts as unreachable;
     * any other answer resets the failure count.
     */
    @Synchronized
    fun onAnswered(status: Int): IngestHost? =
        if (index != 0 && status in SERVER_ERROR_RANGE) onUnreachable()
        else {
            consecutiveFailures = 0
            null
        }

    private fun advance(reason: String): IngestHost? {
        // One host has nothing to switch to; null means stay on current.
        if (hosts.size == 1) return null
        val from = current
        // Wraps around: with two hosts the index goes 0, 1, 0.
        index = (index + 1) % hosts.size
        // The new host starts from zero, so it too needs two failures before switching.
        consecutiveFailures = 0
        GarsavanLogger.info(TAG, "Ingest host ${from.id} $reason, switching to ${current.id}")
        return current
    }

    companion object {
        private const val TAG = "IngestHostSelector"
        private const val FAILURES_BEFORE_SWITCH = 2
        private val SERVER_ERROR_RANGE = 500..599

        /** The production endpoint gets a relay fallback; any other endpoint is used alone. */
        fun hostsFor(baseEndpoint: String, prodEndpoint: String, relayEndpoint: String): List<IngestHost> =
            if (baseEndpoint == prodEndpoint) listOf(
                IngestHost("ga", baseEndpoint),
                IngestHost("relay", relayEndpoint),
            ) else listOf(IngestHost("primary", baseEndpoint))
    }
}
