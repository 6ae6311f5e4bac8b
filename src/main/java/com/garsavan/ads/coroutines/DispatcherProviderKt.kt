@file:JvmName("DispatcherProviderKt")

package com.garsavan.ads.coroutines

/**
 * Each call returns a new DispatcherProviderImpl, but callers see only the interface type.
 */
internal fun DispatcherProvider(): DispatcherProvider = DispatcherProviderImpl()
