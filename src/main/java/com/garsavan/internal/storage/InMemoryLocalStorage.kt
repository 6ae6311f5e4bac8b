/*
 * Keeps LocalStorage values in a HashMap held by this instance, so they live only as long as the
 * instance. Every put overwrites whatever value the key held, of any type. Every get returns its
 * default when the key is absent or holds a value of another type.
 */
package com.garsavan.internal.storage

internal class InMemoryLocalStorage : LocalStorage {

    private val store = HashMap<String, Any>()

    override suspend fun put(key: String, value: String) {
        store[key] = value
    }

    override suspend fun put(key: String, value: Int) {
        store[key] = value
    }

    override suspend fun put(key: String, value: Long) {
        store[key] = value
    }

    override suspend fun put(key: String, value: Boolean) {
        store[key] = value
    }

    override suspend fun get(key: String, defaultValue: String): String {
        // A key last put as an Int and read with a String default yields that default.
        return store[key] as? String ?: defaultValue
    }

    override suspend fun get(key: String, defaultValue: Int): Int {
        return store[key] as? Int ?: defaultValue
    }

    override suspend fun get(key: String, defaultValue: Long): Long {
        return store[key] as? Long ?: defaultValue
    }

    override suspend fun get(key: String, defaultValue: Boolean): Boolean {
        return store[key] as? Boolean ?: defaultValue
    }

    override suspend fun delete(key: String) {
        store.remove(key)
    }

    override suspend fun clearAll() {
        store.clear()
    }
}
