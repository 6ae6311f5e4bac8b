package com.garsavan.internal.coroutines

/**
 * Creates the default [DispatcherProvider] for production use.
 */
fun DispatcherProvider(): DispatcherProvider = DispatcherProviderImpl()
