/*
 * Implements SettingsStore on Android with a Jetpack Preferences DataStore. read takes one
 * snapshot, treating an IOException as empty, and returns only string entries; write applies all
 * changes in one edit, where a null value removes the key.
 */
package ai.elbedor.shared.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import java.io.IOException

/**
 * A corrupt file is replaced by empty preferences, so reads do not keep failing.
 */
private val Context.elbedorSettings: DataStore<Preferences> by preferencesDataStore(
    name = "elbedor-settings",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

class AndroidSettingsStore(
    context: Context,
) : SettingsStore {

    // Using applicationContext keeps the store from holding on to an activity.
    private val dataStore: DataStore<Preferences> = context.applicationContext.elbedorSettings

    override suspend fun read(): Map<String, String> {
        val preferences = dataStore.data
            .catch { e ->
                if (e is IOException) emit(emptyPreferences()) else throw e
            }
            .first()

        // Entries of any other type are dropped, so such a key never appears in the result.
        return preferences.asMap().mapNotNull { (key, value) ->
            if (value is String) key.name to value else null
        }.toMap()
    }

    override suspend fun write(changes: Map<String, String?>) {
        dataStore.edit { preferences ->
            changes.forEach { (name, value) ->
                val key = stringPreferencesKey(name)
                if (value == null) {
                    preferences.remove(key)
                } else {
                    preferences[key] = value
                }
            }
        }
    }
}
