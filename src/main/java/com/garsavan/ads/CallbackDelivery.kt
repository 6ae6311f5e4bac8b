package com.garsavan.ads

/**
 * The thread on which a callback is delivered.
 */
enum class CallbackDelivery {
    /** Posted to the main thread. */
    MAIN_THREAD,

    /** Called directly on the thread that collects the ad's events, without posting. */
    NATIVE_THREAD,
}
