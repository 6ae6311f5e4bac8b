package com.garsavan.ads

/**
 * Told when a CMP (consent) flow has completed.
 */
fun interface GarsavanAdsShowCmpCallback {
    /**
     * Called when the flow completed; [message] is null on success and the error message otherwise.
     */
    fun onComplete(message: String?)
}
