package com.garsavan

/**
 * Receives the result of SDK initialization.
 */
fun interface GarsavanInitCallback {
    /**
     * Called once initialization has finished.
     *
     * @param initResponse The initialization result.
     */
    fun onInit(initResponse: GarsavanInitResponse)
}
