package com.garsavan.internal.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Production implementation of [DispatcherProvider].
 *
 * Delegates to the standard [Dispatchers] object for all dispatcher access.
 */
internal class DispatcherProviderImpl : DispatcherProvider {
    /**
     * Getters read Dispatchers on every access instead of storing them. Each returns
     * CoroutineDispatcher, which narrows the declared CoroutineContext type.
     */
    override val main: CoroutineDispatcher
        get() = Dispatchers.Main

    override val mainImmediate: CoroutineDispatcher
        get() = Dispatchers.Main.immediate

    override val default: CoroutineDispatcher
        get() = Dispatchers.Default

    override val io: CoroutineDispatcher
        get() = Dispatchers.IO

    override val unconfined: CoroutineDispatcher
        get() = Dispatchers.Unconfined
}
