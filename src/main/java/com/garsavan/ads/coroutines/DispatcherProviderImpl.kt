/*
 * Backs each provider context with the matching kotlinx Dispatchers object, read through a getter
 * on every access rather than stored in a field.
 */
package com.garsavan.ads.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class DispatcherProviderImpl : DispatcherProvider {
    override val main: CoroutineDispatcher
        get() = Dispatchers.Main

    /**
     * Main.immediate runs work at once without redispatching when already on the main thread,
     * unlike main.
     */
    override val mainImmediate: CoroutineDispatcher
        get() = Dispatchers.Main.immediate

    override val default: CoroutineDispatcher
        get() = Dispatchers.Default

    override val io: CoroutineDispatcher
        get() = Dispatchers.IO

    override val unconfined: CoroutineDispatcher
        get() = Dispatchers.Unconfined
}
