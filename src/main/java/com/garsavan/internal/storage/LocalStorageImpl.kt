/*
 * Stores and reads single string, int, long and boolean values by name in one Preferences
 * DataStore file, with each call awaiting a single edit or read. Writes go through edit
 * transactions and reads take the current snapshot of the data flow. String values are
 * size-checked before writing. Other value types are not.
 */
package com.garsavan.internal.storage

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal class LocalStorageImpl(
    private val context: Context,
    private val maxDataSizeBytes: Long = DEFAULT_MAX_DATA_SIZE_BYTES,
) : LocalStorage {
    /**
     * The DataStore file is named by STORAGE_NAME and is opened lazily on first use through the
     * context.
     */
    private val Context.dataStore by preferencesDataStore(name = STORAGE_NAME)

    override suspend fun put(
        key: String,
        value: String,
    ) {
        // Only the value's bytes in the platform default charset (UTF-8 on Android) are counted,
        // not the key's. With the default limit, 2,097,152 bytes passes and one more byte throws
        // IllegalArgumentException before anything is written.
        require(value.toByteArray().size <= maxDataSizeBytes) {
            EXCEED_SIZE_ERROR
        }
        context.dataStore.edit { it[stringPreferencesKey(key)] = value }
    }

    override suspend fun put(
        key: String,
        value: Int,
    ) {
        context.dataStore.edit { it[intPreferencesKey(key)] = value }
    }

    override suspend fun put(
        key: String,
        value: Long,
    ) {
        context.dataStore.edit { it[longPreferencesKey(key)] = value }
    }

    override suspend fun put(
        key: String,
        value: Boolean,
    ) {
        context.dataStore.edit { it[booleanPreferencesKey(key)] = value }
    }

    override suspend fun get(
        key: String,
        defaultValue: String,
    ): String =
        context.dataStore.data
            .map {
                // Keys are typed, so a name stored as an Int is not found here and the default
                // comes back.
                it[stringPreferencesKey(key)] ?: defaultValue
            }.first()

    override suspend fun get(
        key: String,
        defaultValue: Int,
    ): Int =
        context.dataStore.data
            .map {
                it[intPreferencesKey(key)] ?: defaultValue
            }.first()

    override suspend fun get(
        key: String,
        defaultValue: Long,
    ): Long =
        context.dataStore.data
            .map {
                it[longPreferencesKey(key)] ?: defaultValue
            }.first()

    override suspend fun get(
        key: String,
        defaultValue: Boolean,
    ): Boolean =
        context.dataStore.data
            .map {
                it[booleanPreferencesKey(key)] ?: defaultValue
            }.first()

    override suspend fun delete(key: String) {
        // The stored type isn't known, so all four typed keys are removed in one transaction.
        // Removing an absent key does nothing.
        context.dataStore.edit {
            it.remove(stringPreferencesKey(key))
            it.remove(intPreferencesKey(key))
            it.remove(longPreferencesKey(key))
            it.remove(booleanPreferencesKey(key))
        }
    }

    override suspend fun clearAll() {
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
