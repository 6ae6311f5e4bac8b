/*
 * Holds one EventRepository so callers can report a show failed by an initialization error with a
 * plain function call on the tracker.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.internal.repository.trackAdShowFailedDueToInitializationError
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository

/**
 * Bound call to the [trackAdShowFailedDueToInitializationError] repository helper on
 * [repository], used by [GarsavanAdsImpl.showAd].
 */
internal class ShowFailureTracker(
    private val repository: EventRepository,
) {
    /**
     * As an invoke operator, callers write tracker(adFormat, errorMessage, outcome, isHoldout),
     * and the call suspends until the helper returns.
     */
    suspend operator fun invoke(
        adFormat: String,
        errorMessage: String,
        outcome: InitOutcome?,
        isHoldout: Boolean,
    ) {
        // All four arguments pass through unchanged and in order, including a null outcome.
        repository.trackAdShowFailedDueToInitializationError(
            adFormat,
            errorMessage,
            outcome,
            isHoldout,
        )
    }
}
