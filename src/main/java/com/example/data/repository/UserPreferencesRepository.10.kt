/*
 * Stores user display preferences and favorite-contact categories, writing each change to both a
 * SharedPreferences file and a preferences DataStore. Setters write SharedPreferences first with
 * apply(), then suspend on the DataStore edit. The Sync readers and the read-modify-write paths
 * read SharedPreferences, while the Flow properties read DataStore. Favorites are kept as one JSON
 * object string mapping phone digits to a category name, alongside a string set of custom category
 * names. Setting a favorite also queues the pair for cloud sync and schedules a drain.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.data.sync.LocalFirstSyncQueue
import com.example.util.SafeLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class UserPreferencesRepository(
    internal val context: Context,
    private val pendingSync: LocalFirstSyncQueue
) {

    // Serializes the read-modify-write of the favorite categories JSON.
    private val favoriteCategoryWriteLock = Mutex()

    /**
     * The same key is written to both stores; the blocking getter below reads only
     * SharedPreferences.
     */
    suspend fun setQuickActionsEnabled(enabled: Boolean) {
        getSharedPrefs()
            .edit()
            .putBoolean("show_quick_actions_enabled", enabled)
            .apply()
        context.dataStore.edit { preferences ->
            preferences[booleanPreferencesKey("show_quick_actions_enabled")] = enabled
        }
    }

    /**
     * Defaults to true when the key has never been written.
     */
    fun isQuickActionsEnabledSync(): Boolean =
        getSharedPrefs().getBoolean("show_quick_actions_enabled", true)

    val showFavoriteActionsEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[booleanPreferencesKey("show_favorite_actions_enabled")] ?: true
    }

    suspend fun setFavoriteActionsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("show_favorite_actions_enabled", enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[booleanPreferencesKey("show_favorite_actions_enabled")] = enabled
        }
    }

    fun isFavoriteActionsEnabledSync(): Boolean =
        getSharedPrefs().getBoolean("show_favorite_actions_enabled", true)

    /**
     * Emits "{}" until the key exists in DataStore, so collectors always receive a parseable JSON
     * object.
     */
    val favoriteCategoriesJson: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[stringPreferencesKey("favorite_categories_json")] ?: "{}"
    }

    /** Maps the phone's digits to a category. */
    suspend fun setFavoriteCategory(phone: String, category: String) {
        // Non-digits are dropped, so "+1 (555) 010-0000" and "15550100000" share one key. Input
        // with no digits, or a blank category, returns without writing or syncing.
        val phoneDigits = phone.filter { it.isDigit() }
        if (phoneDigits.isBlank()) return
        val value = category.trim()
        if (value.isBlank()) return

        // Serialized read-modify-write of the parse → put → set block.
        favoriteCategoryWriteLock.withLock {
            val current = getSharedPrefs().getString("favorite_categories_json", "{}") ?: "{}"
            // A stored value that is not valid JSON is replaced by an empty object, so the new
            // entry is kept and every earlier entry is discarded.
            val json = try {
                JSONObject(current)
            } catch (e: Exception) {
                JSONObject()
            }
            // put overwrites any existing entry for the same digits, so each number holds one
            // category.
            json.put(phoneDigits, value)
            val jsonStr = json.toString()

            getSharedPrefs().edit().putString("favorite_categories_json", jsonStr).apply()
            context.dataStore.edit { preferences ->
                preferences[stringPreferencesKey("favorite_categories_json")] = jsonStr
            }
        }
        // Cloud mirror runs outside the lock.
        pendingSync.enqueueFavouriteCategory(phoneDigits, value)
        // Reached only after both stores were written, because an exception inside the locked
        // block propagates before the enqueue.
        pendingSync.scheduleDrain(getCloudPusher())
    }

    /**
     * A parse failure is logged and yields an empty map. Values are read with optString, which
     * falls back to "Others".
     */
    fun getFavoriteCategoriesMapSync(): Map<String, String> {
        val current = getSharedPrefs().getString("favorite_categories_json", "{}") ?: "{}"
        val map = mutableMapOf<String, String>()
        try {
            val json = JSONObject(current)
            for (key in json.keys()) {
                map[key] = json.optString(key, "Others")
            }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
        return map
    }

    // DataStore flow for the custom favorite categories list.
    // Kept in sync by addCustomFavoriteCategory / removeCustomFavoriteCategory.
    val customFavoriteCategories: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        prefs[stringSetPreferencesKey("custom_favorite_categories")] ?: emptySet()
    }

    suspend fun addCustomFavoriteCategory(category: String) {
        val trimmed = category.trim()
        if (trimmed.isBlank()) return
        // toMutableSet copies the set before it is changed, because the set returned by
        // getStringSet must not be modified in place.
        val current = getSharedPrefs()
            .getStringSet("custom_favorite_categories", emptySet())
            ?.toMutableSet()
            ?: mutableSetOf()
        current.add(trimmed)
        getSharedPrefs()
            .edit()
            .putStringSet("custom_favorite_categories", current)
            .apply()
        context.dataStore.edit { preferences ->
            preferences[stringSetPreferencesKey("custom_favorite_categories")] = current
        }
    }

    /**
     * Unlike adding, a blank name is not rejected; removing it leaves the set unchanged unless
     * that exact string was stored.
     */
    suspend fun removeCustomFavoriteCategory(category: String) {
        val trimmed = category.trim()
        val current = getSharedPrefs()
            .getStringSet("custom_favorite_categories", emptySet())
            ?.toMutableSet()
            ?: mutableSetOf()
        current.remove(trimmed)

        getSharedPrefs()
            .edit()
            .putStringSet("custom_favorite_categories", current)
            .apply()
        context.dataStore.edit { preferences ->
            preferences[stringSetPreferencesKey("custom_favorite_categories")] = current
        }

        // Favorites that used the removed category fall back to "Others".
        val favCurrent = getSharedPrefs().getString("favorite_categories_json", "{}") ?: "{}"
        // Example: with {"5550100":"Work"} and "Work" removed, the entry becomes "Others" and both
        // stores are rewritten. If no entry matched, nothing is written. A parse error is logged
        // and leaves favorites unchanged, but the set removal above has already been saved.
        try {
            val json = JSONObject(favCurrent)
            var changed = false
            for (key in json.keys()) {
                if (json.optString(key) == trimmed) {
                    json.put(key, "Others")
                    changed = true
                }
            }
            if (changed) {
                val jsonStr = json.toString()
                getSharedPrefs().edit().putString("favorite_categories_json", jsonStr).apply()
                context.dataStore.edit { preferences ->
                    preferences[stringPreferencesKey("favorite_categories_json")] = jsonStr
                }
            }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
    }

}
