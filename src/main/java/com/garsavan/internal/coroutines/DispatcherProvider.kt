package com.garsavan.internal.coroutines

import kotlin.coroutines.CoroutineContext

/**
 * Provides coroutine dispatchers.
 *
 * Example usage in class:
 * ```kotlin
 * internal class MyWorker(
 *     private val dispatcherProvider: DispatcherProvider
 * ) {
 *     suspend fun doWork() {
 *         withContext(dispatcherProvider.io) {
 *             // IO work
 *         }
 *         withContext(dispatcherProvider.default) {
 *             // CPU work
 *         }
 *     }
 * }
 * ```
 *
 * @see DispatcherProviderImpl Production implementation
 */
interface DispatcherProvider {
    /** Main thread dispatcher - use for UI updates */
    val main: CoroutineContext

    /** Main immediate dispatcher - same as main but executes immediately if on main thread */
    val mainImmediate: CoroutineContext

    /** Default dispatcher - use for CPU-intensive work (parsing, compression, crypto) */
    val default: CoroutineContext

    /** IO dispatcher - use for network and disk operations */
    val io: CoroutineContext

    /** Unconfined dispatcher - starts in caller context, resumes in whatever thread */
    val unconfined: CoroutineContext
}

/**
 * Creates the default [DispatcherProvider] for production use.
 */
fun DispatcherProvider(): DispatcherProvider = DispatcherProviderImpl()
