package com.garsavan.internal.storage

import android.content.Context
import androidx.datastore.preferences.core.booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intKey
import androidx.datastore.preferences.core.longKey
import androidx.datastore.preferences.core.stringKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal class LocalStorageImpl(
    private val context: Context,
    private val maxDataSizeBytes: Long = DEFAULT_MAX_DATA_SIZE_BYTES,
) : LocalStorage {
    private val Context.dataStore by preferencesDataStore(name = STORAGE_NAME)

    override suspend fun put(
        key: String,
        value: String,
    ) {
        // Limit counts UTF-8 bytes, not characters, so "é" counts as 2. An oversize value throws
        // IllegalArgumentException before any edit, leaving the stored value unchanged. Only
        // strings are checked.
        require(value.toByteArray().size <= maxDataSizeBytes) {
            EXCEED_SIZE_ERROR
        }
        context.dataStore.edit { it[stringKey(key)] = value }
    }

    override suspend fun put(
        key: String,
        value: Int,
    ) {
        context.dataStore.edit { it[intKey(key)] = value }
    }

    override suspend fun put(
        key: String,
        value: Long,
    ) {
        context.dataStore.edit { it[longKey(key)] = value }
    }

    override suspend fun put(
        key: String,
        value: Boolean,
    ) {
        context.dataStore.edit { it[booleanKey(key)] = value }
    }

    override suspend fun get(
        key: String,
        defaultValue: String,
    ): String =
        context.dataStore.data
            .map {
                // first() reads one current snapshot rather than observing changes. An absent key
                // yields defaultValue.
                it[stringKey(key)] ?: defaultValue
            }.first()

    override suspend fun get(
        key: String,
        defaultValue: Int,
    ): Int =
        context.dataStore.data
            .map {
                it[intKey(key)] ?: defaultValue
            }.first()

    override suspend fun get(
        key: String,
        defaultValue: Long,
    ): Long =
        context.dataStore.data
            .map {
                it[longKey(key)] ?: defaultValue
            }.first()

    override suspend fun get(
        key: String,
        defaultValue: Boolean,
    ): Boolean =
        context.dataStore.data
            .map {
                it[booleanKey(key)] ?: defaultValue
            }.first()

    /**
     * Removes the name under every type this class writes, so callers need not know which put
     * stored it.
     */
    override suspend fun delete(key: String) {
        context.dataStore.edit {
            it.remove(stringKey(key))
            it.remove(intKey(key))
            it.remove(longKey(key))
            it.remove(booleanKey(key))
        }
    }

    override suspend fun clearAll() {
        // Empties the whole file, not just keys this instance wrote.
        context.dataStore.edit { it.clear() }
    }

    companion object {
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes.
         */
        private const val DEFAULT_MAX_DATA_SIZE_BYTES = 2 * 1024 * 1024L
        private const val STORAGE_NAME = "garsavan_local_storage"
        private const val EXCEED_SIZE_ERROR = "Value exceeds max size"
    }
}
