/*
 * Keeps favorite-category settings in two stores at once: each writer saves to sharedPrefs and
 * then copies the same value into the DataStore under a matching key, while the Sync readers read
 * only sharedPrefs and never suspend. Id-to-category links and category colors are stored as JSON
 * object text, the order as JSON array text, and custom names as a string set. Writers read the
 * whole stored value, change it and write it back. The three Flow constructor parameters are
 * exposed as they are and are not written here.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit

class UserPreferencesRepository(
    private val context: Context,
    val favoriteCategoriesOrder: kotlinx.coroutines.flow.Flow<List<String>>,
    val favoriteCategoryColorsJson: kotlinx.coroutines.flow.Flow<String>,
    val favoriteCategoryOrders: kotlinx.coroutines.flow.Flow<Map<String, List<String>>>
) {
    suspend fun renameCustomFavoriteCategory(oldName: String, newName: String) {
        val oldTrim = oldName.trim()
        val newTrim = newName.trim()
        // Nothing is written when either trimmed name is blank or the names differ only in case,
        // so renaming "Work" to "work" does nothing.
        if (oldTrim.isBlank() || newTrim.isBlank() || oldTrim.equals(newTrim, ignoreCase = true)) return

        // Update SharedPreferences custom_favorite_categories
        val currentSet = sharedPrefs.getStringSet("custom_favorite_categories", emptySet())?.toMutableSet() ?: mutableSetOf()
        // If the old name is missing, the new one is still added, and a name already in the set is
        // not duplicated.
        currentSet.remove(oldTrim)
        currentSet.add(newTrim)
        sharedPrefs.edit().putStringSet("custom_favorite_categories", currentSet).apply()
        // sharedPrefs is written before the DataStore, so the Sync readers see the new set at
        // once.
        context.dataStore.edit { it[CUSTOM_FAV_CATEGORIES_KEY] = currentSet }

        // Update favorite_categories_json
        val categoriesJson = sharedPrefs.getString("favorite_categories_json", "{}") ?: "{}"
        try {
            val json = org.json.JSONObject(categoriesJson)
            var changed = false
            // Every id linked to the old name is moved, so {"12":"Work","15":"Work"} renamed to
            // "Home" gives both ids "Home". This match is exact and case-sensitive, unlike the
            // guard above.
            for (key in json.keys()) {
                if (json.optString(key) == oldTrim) {
                    json.put(key, newTrim)
                    changed = true
                }
            }
            if (changed) {
                val updatedJson = json.toString()
                sharedPrefs.edit().putString("favorite_categories_json", updatedJson).apply()
                context.dataStore.edit { it[FAV_CATEGORIES_JSON_KEY] = updatedJson }
            }
        } catch (e: Exception) {
            // If the stored JSON cannot be parsed, it is left as it was, but the custom-set change
            // above has already been saved.
            com.example.util.SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
    }

    fun getCustomFavoriteCategoriesSync(): Set<String> {
        return sharedPrefs.getStringSet("custom_favorite_categories", emptySet()) ?: emptySet()
    }

    suspend fun restoreFavoriteCategories(categoriesMap: Map<String, String>, customCategories: Set<String>) {
        // Restoring merges into what is already stored. An empty map or an empty set leaves its
        // store unchanged.
        if (categoriesMap.isNotEmpty()) {
            val cachedJson = sharedPrefs.getString("favorite_categories_json", "{}") ?: "{}"
            val jsonObj = try {
                org.json.JSONObject(cachedJson)
            } catch (e: Exception) {
                // Cached text that cannot be parsed is replaced by an empty object, so the
                // restored entries become the whole map.
                org.json.JSONObject()
            }
            for ((ids, category) in categoriesMap) {
                // Only the digits of each key are kept
                val cleanedIds = ids.filter { it.isDigit() }
                if (cleanedIds.isNotBlank()) {
                    jsonObj.put(cleanedIds, category)
                }
            }
            val mapJson = jsonObj.toString()
            sharedPrefs.edit().putString("favorite_categories_json", mapJson).apply()
            context.dataStore.edit { it[FAV_CATEGORIES_JSON_KEY] = mapJson }
        }
        if (customCategories.isNotEmpty()) {
            val cached = sharedPrefs.getStringSet("custom_favorite_categories", emptySet())?.toMutableSet() ?: mutableSetOf()
            // Names are trimmed and blanks are dropped before they are added to the existing set.
            cached.addAll(customCategories.map { it.trim() }.filter { it.isNotBlank() })
            sharedPrefs.edit().putStringSet("custom_favorite_categories", cached).apply()
            context.dataStore.edit { it[CUSTOM_FAV_CATEGORIES_KEY] = cached }
        }
    }

    suspend fun setFavoriteCategoriesOrder(order: List<String>) {
        // For example, ["Work","Home"] is saved as that JSON array text.
        val orderJson = org.json.JSONArray(order).toString()
        sharedPrefs.edit().putString("favorite_categories_order", orderJson).apply()
        context.dataStore.edit { it[FAV_CATEGORIES_ORDER_KEY] = orderJson }
    }

    fun getFavoriteCategoriesOrderSync(): List<String> {
        val orderJson = sharedPrefs.getString("favorite_categories_order", null)
        // A missing or blank value gives an empty list. Text that cannot be parsed is logged and
        // also gives an empty list.
        if (orderJson.isNullOrBlank()) return emptyList()
        return try {
            val arr = org.json.JSONArray(orderJson)
            List(arr.length()) { i -> arr.getString(i) }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
            emptyList()
        }
    }

    suspend fun setFavoriteCategoryColor(category: String, hexColor: String) {
        val cat = category.trim()
        if (cat.isBlank()) return
        val jsonStr = sharedPrefs.getString("favorite_category_colors_json", "{}") ?: "{}"
        try {
            val jsonObj = org.json.JSONObject(jsonStr)
            // Replaces any earlier color for the trimmed name. The color text is stored as given.
            jsonObj.put(cat, hexColor)
            val mapJson = jsonObj.toString()
            sharedPrefs.edit().putString("favorite_category_colors_json", mapJson).apply()
            context.dataStore.edit { it[FAV_CATEGORY_COLORS_JSON_KEY] = mapJson }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
    }

    fun getFavoriteCategoryColorSync(category: String): String? {
        val jsonStr = sharedPrefs.getString("favorite_category_colors_json", "{}") ?: "{}"
        return try {
            val jsonObj = org.json.JSONObject(jsonStr)
            val color = jsonObj.optString(category.trim(), "")
            // The lookup trims the name just as the setter does. A missing or blank color returns
            // null.
            if (color.isNotBlank()) color else null
        } catch (e: Exception) {
            null
        }
    }

}
