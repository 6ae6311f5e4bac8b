/*
 * Groups the five coroutine contexts behind one interface; the same-named factory function always
 * returns the Dispatchers-backed implementation.
 */
package com.garsavan.ads.coroutines

import kotlin.coroutines.CoroutineContext

internal interface DispatcherProvider {
    val main: CoroutineContext

    val mainImmediate: CoroutineContext

    val default: CoroutineContext

    val io: CoroutineContext

    val unconfined: CoroutineContext
}

internal fun DispatcherProvider(): DispatcherProvider = DispatcherProviderImpl()
