package com.garsavan.ads.internal

/**
 * Consent state as read at the moment the snapshot is taken.
 */
internal data class ConsentSnapshot(
    val hasUserConsent: Boolean = false,
    val doNotSell: Boolean = false,
)
