/*
 * Keeps user display preferences: per-category favorite orderings, custom tag order, hidden tags,
 * note template order and colors, and a comment-actions flag. Every setter writes the same value
 * to both the shared preferences from getSharedPrefs and context.dataStore. The synchronous
 * getters read only the shared-preferences copy, and the Flow properties read only DataStore, so
 * each setter must update both stores to keep the two views in step. Lists and maps are stored as
 * JSON strings. Readers fall back to empty values or the default templates when data is missing or
 * cannot be parsed, instead of throwing.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import com.example.util.SafeLog
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class UserPreferencesRepository(private val context: Context) {
    /**
     * Serializes the read, merge and write in setFavoriteCategoryOrder. Without it, two concurrent
     * calls for different categories could read the same old JSON, and the later write would drop
     * the other call's entry.
     */
    private val favoriteCategoryOrderWriteLock = Mutex()

    suspend fun setFavoriteCategoryOrder(category: String, orderedKeys: List<String>) {
        val cleanCategory = category.trim()
        // A blank or whitespace-only category is ignored, and the trimmed name becomes the JSON
        // key.
        if (cleanCategory.isBlank()) return
        favoriteCategoryOrderWriteLock.withLock {
            val savedJson = getSharedPrefs().getString("favorite_category_order_json", "{}") ?: "{}"
            // If the stored JSON cannot be parsed, it is replaced by an empty object. One bad
            // value then discards every other category's saved order instead of blocking the save.
            val allOrders = try {
                JSONObject(savedJson)
            } catch (e: Exception) {
                JSONObject()
            }
            // put replaces any existing order for this category. For example, {"a":["x"]} with
            // category " b " and ["y"] becomes {"a":["x"],"b":["y"]}.
            allOrders.put(cleanCategory, JSONArray(orderedKeys))
            val nextJson = allOrders.toString()
            // apply writes to disk asynchronously but updates the in-memory shared preferences at
            // once, so getFavoriteCategoryOrdersSync sees the new value right away. The same
            // string then goes to DataStore.
            getSharedPrefs().edit().putString("favorite_category_order_json", nextJson).apply()
            context.dataStore.edit { prefs ->
                prefs[FAVORITE_CATEGORY_ORDER_JSON_KEY] = nextJson
            }
        }
    }

    fun getFavoriteCategoryOrdersSync(): Map<String, List<String>> {
        val savedJson = getSharedPrefs().getString("favorite_category_order_json", null) ?: "{}"
        return readFavoriteCategoryOrders(savedJson)
    }

    /**
     * Turns the stored JSON object into a map, trimming each key and dropping blank ones. A
     * category is left out if its value is not an array or its array has no non-blank entries. For
     * {"a":[" x ",""],"b":"s","c":[""]} the result is {a=[x]}. Any parse error is logged and
     * yields an empty map.
     */
    internal fun readFavoriteCategoryOrders(savedJson: String): Map<String, List<String>> {
        if (savedJson.isBlank()) return emptyMap()
        return try {
            val root = JSONObject(savedJson)
            val orders = mutableMapOf<String, List<String>>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val category = keys.next()
                val array = root.optJSONArray(category) ?: continue
                val orderedKeys = mutableListOf<String>()
                for (index in 0 until array.length()) {
                    val key = array.optString(index, "").trim()
                    if (key.isNotBlank()) orderedKeys.add(key)
                }
                if (orderedKeys.isNotEmpty()) {
                    orders[category] = orderedKeys
                }
            }
            orders
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
            emptyMap()
        }
    }

    /**
     * Emits the custom tag order from DataStore each time preferences change. A missing, blank or
     * unparsable value becomes an empty list.
     */
    val customTagsOrder: Flow<List<String>> = context.dataStore.data.map { prefs ->
        val jsonStr = prefs[CUSTOM_TAGS_ORDER_JSON_KEY]
        if (jsonStr.isNullOrBlank()) {
            emptyList()
        } else {
            try {
                val arr = JSONArray(jsonStr)
                val list = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    list.add(arr.getString(i))
                }
                list
            } catch (e: Exception) {
                SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
                emptyList()
            }
        }
    }

    suspend fun setCustomTagsOrder(order: List<String>) {
        // Both stores receive identical JSON, so customTagsOrder and getCustomTagsOrderSync agree
        // after this call.
        val json = JSONArray(order).toString()
        getSharedPrefs().edit().putString("custom_tags_order", json).apply()
        context.dataStore.edit { prefs -> prefs[CUSTOM_TAGS_ORDER_JSON_KEY] = json }
    }

    fun getCustomTagsOrderSync(): List<String> {
        val jsonStr = getSharedPrefs().getString("custom_tags_order", null)
        if (jsonStr.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(jsonStr)
            val list = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                list.add(arr.getString(i))
            }
            list
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
            emptyList()
        }
    }

    /**
     * Reads from DataStore only, and an absent key means no tags are hidden.
     */
    val hiddenTags: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        prefs[HIDDEN_TAGS_SET_KEY] ?: emptySet()
    }

    suspend fun hideTag(tag: String) {
        val t = tag.trim()
        // toMutableSet copies the set returned by getStringSet, so that set is never modified in
        // place.
        val current = getSharedPrefs().getStringSet("hidden_tags_set", emptySet())?.toMutableSet() ?: mutableSetOf()
        current.add(t)
        getSharedPrefs().edit().putStringSet("hidden_tags_set", current).apply()
        // The DataStore set is updated from its own current value, not from the shared-preferences
        // copy, so each store adds the tag to whatever it already holds.
        context.dataStore.edit { prefs ->
            val updated = prefs[HIDDEN_TAGS_SET_KEY]?.toMutableSet() ?: mutableSetOf()
            updated.add(t)
            prefs[HIDDEN_TAGS_SET_KEY] = updated
        }
    }

    suspend fun unhideAllTags() {
        // The keys are removed rather than set to empty sets, so both readers fall back to their
        // empty defaults.
        getSharedPrefs().edit().remove("hidden_tags_set").apply()
        context.dataStore.edit { prefs ->
            prefs.remove(HIDDEN_TAGS_SET_KEY)
        }
    }

    val defaultNotesTemplates = listOf("Вакцинация", "Лечение", "Собака", "Кошка")

    /**
     * Only an IOException while reading DataStore is absorbed: it emits empty preferences, which
     * then map to defaultNotesTemplates. Any other error still reaches the collector.
     */
    val notesTemplatesOrder: Flow<List<String>> = context.dataStore.data.catch { e ->
        if (e is IOException) {
            SafeLog.w("UserPreferencesRepository", "notesTemplatesOrder: IOException reading preferences", e)
            emit(emptyPreferences())
        } else {
            throw e
        }
    }.map { prefs ->
        val jsonStr = prefs[NOTES_TEMPLATES_ORDER_JSON_KEY]
        if (jsonStr.isNullOrBlank()) {
            defaultNotesTemplates
        } else {
            try {
                val arr = JSONArray(jsonStr)
                val list = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    list.add(arr.getString(i))
                }
                // A stored empty array also yields the defaults, so this flow never emits an empty
                // template list.
                if (list.isEmpty()) defaultNotesTemplates else list
            } catch (e: Exception) {
                SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
                defaultNotesTemplates
            }
        }
    }

    val notesTemplatesColorsJson: Flow<String> = context.dataStore.data.catch { e ->
        if (e is IOException) {
            SafeLog.w("UserPreferencesRepository", "notesTemplatesColorsJson: IOException reading preferences", e)
            emit(emptyPreferences())
        } else {
            throw e
        }
    }.map { prefs -> prefs[NOTES_TEMPLATES_COLORS_JSON_KEY] ?: "{}" }

    suspend fun setNotesTemplatesOrder(templates: List<String>) {
        val json = JSONArray(templates).toString()
        getSharedPrefs().edit().putString("notes_templates_order", json).apply()
        context.dataStore.edit { prefs -> prefs[NOTES_TEMPLATES_ORDER_JSON_KEY] = json }
    }

    suspend fun setNotesTemplateColor(template: String, hexColor: String) {
        val t = template.trim()
        if (t.isBlank()) return
        val currentJson = getSharedPrefs().getString("notes_templates_colors_json", "{}") ?: "{}"
        // A parse failure of the stored colors JSON is logged, and neither store is written.
        try {
            val obj = JSONObject(currentJson)
            // put overwrites any existing color for the same trimmed template name, and hexColor
            // is stored as given.
            obj.put(t, hexColor)
            val nextJson = obj.toString()
            getSharedPrefs().edit().putString("notes_templates_colors_json", nextJson).apply()
            context.dataStore.edit { prefs -> prefs[NOTES_TEMPLATES_COLORS_JSON_KEY] = nextJson }
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
    }

    suspend fun deleteNotesTemplate(template: String) {
        val t = template.trim()
        // Starts from the shared-preferences order, so when nothing is saved it removes from the
        // four defaults. remove drops only the first equal entry. Deleting the only saved template
        // stores [], which both readers turn back into the defaults.
        val current = getNotesTemplatesOrderSync().toMutableList()
        current.remove(t)
        setNotesTemplatesOrder(current)
    }

    /**
     * Follows notesTemplatesOrder but reads the shared-preferences copy, with the same fallbacks
     * to defaultNotesTemplates.
     */
    fun getNotesTemplatesOrderSync(): List<String> {
        val jsonStr = getSharedPrefs().getString("notes_templates_order", null)
        if (jsonStr.isNullOrBlank()) return defaultNotesTemplates
        return try {
            val arr = JSONArray(jsonStr)
            val list = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                list.add(arr.getString(i))
            }
            if (list.isEmpty()) defaultNotesTemplates else list
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
            defaultNotesTemplates
        }
    }

    /**
     * Emits false when the key has never been written.
     */
    val showCommentActionsEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[SHOW_COMMENT_ACTIONS_ENABLED_KEY] ?: false
    }
}
