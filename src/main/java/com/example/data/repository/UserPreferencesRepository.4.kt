/*
 * Keeps user settings (business custom tags, theme, call-blocking, loudspeaker and custom colors)
 * in two stores at once. Each setter first writes SharedPreferences with apply(), then writes the
 * same value in a suspending DataStore edit. The ...Sync functions read only SharedPreferences, so
 * they see a change as soon as apply() returns. The theme also keeps a separate base mode, so a
 * TRON_AI selection can fall back to the mode that was active before it.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow

class UserPreferencesRepository(internal val context: Context) {

    val businessCustomTags: Flow<Set<String>>

    /**
     * Blank or whitespace-only tags are ignored. Because tags are trimmed into a set, adding "Work
     * " when "Work" exists changes nothing. Each store's new set is built from that store's own
     * current contents; neither store is copied into the other.
     */
    suspend fun addBusinessCustomTag(tag: String) {
        val trimmed = tag.trim()
        if (trimmed.isBlank()) return
        // The set returned by getStringSet is copied with toMutableSet before changing it, since
        // SharedPreferences forbids modifying the returned instance.
        val currentSet = getSharedPrefs().getStringSet("business_custom_tags_set", emptySet()) ?: emptySet()
        val newSet = currentSet.toMutableSet().apply { add(trimmed) }
        getSharedPrefs().edit().putStringSet("business_custom_tags_set", newSet).apply()
        context.dataStore.edit { prefs ->
            prefs[UserPreferencesKeys.businessCustomTagsSet] =
                (prefs[UserPreferencesKeys.businessCustomTagsSet] ?: emptySet()) + trimmed
        }
    }

    /**
     * Works as a rename: with {"A","C"}, updateBusinessCustomTag(" A ", "B") yields {"B","C"}. If
     * the old tag is absent, the new one is simply added. Only a blank new tag makes the call a
     * no-op.
     */
    suspend fun updateBusinessCustomTag(oldTag: String, newTag: String) {
        val trimmedOld = oldTag.trim()
        val trimmedNew = newTag.trim()
        if (trimmedNew.isBlank()) return
        val currentSet = getSharedPrefs().getStringSet("business_custom_tags_set", emptySet()) ?: emptySet()
        val newSet = currentSet.toMutableSet().apply {
            remove(trimmedOld)
            add(trimmedNew)
        }
        getSharedPrefs().edit().putStringSet("business_custom_tags_set", newSet).apply()
        context.dataStore.edit { prefs ->
            prefs[UserPreferencesKeys.businessCustomTagsSet] =
                (prefs[UserPreferencesKeys.businessCustomTagsSet] ?: emptySet()) - trimmedOld + trimmedNew
        }
    }

    /**
     * Removing a tag that isn't stored still rewrites both stores with an unchanged set.
     */
    suspend fun deleteBusinessCustomTag(tag: String) {
        val trimmed = tag.trim()
        val currentSet = getSharedPrefs().getStringSet("business_custom_tags_set", emptySet()) ?: emptySet()
        val newSet = currentSet.toMutableSet().apply { remove(trimmed) }
        getSharedPrefs().edit().putStringSet("business_custom_tags_set", newSet).apply()
        context.dataStore.edit { prefs ->
            prefs[UserPreferencesKeys.businessCustomTagsSet] =
                (prefs[UserPreferencesKeys.businessCustomTagsSet] ?: emptySet()) - trimmed
        }
    }

    suspend fun clearAllBusinessCustomTags() {
        // SharedPreferences loses the key entirely, so later reads fall back to their empty
        // default. The DataStore instead keeps the key holding an empty set.
        getSharedPrefs().edit().remove("business_custom_tags_set").apply()
        context.dataStore.edit { prefs ->
            prefs[UserPreferencesKeys.businessCustomTagsSet] = emptySet()
        }
    }

    val themeMode: Flow<String>
    /**
     * Falls back to LIGHT when no theme has been stored.
     */
    fun themeModeSync(): String = getSharedPrefs().getString("theme_mode", "LIGHT") ?: "LIGHT"

    val baseThemeMode: Flow<String>

    /**
     * Example: stored DARK gives DARK. Stored TRON_AI with base DARK gives DARK. Stored TRON_AI
     * with no base, a blank base or a base of TRON_AI gives LIGHT.
     */
    fun baseThemeModeSync(): String {
        val stored = themeModeSync()
        if (!stored.equals("TRON_AI", ignoreCase = true)) return stored
        val base = getSharedPrefs().getString("theme_mode_base", null)
        return base?.takeIf { it.isNotBlank() && !it.equals("TRON_AI", ignoreCase = true) }
            ?: "LIGHT"
    }

    fun hasStoredThemeMode(): Boolean {
        if (!getSharedPrefs().contains("theme_mode")) return false
        // Without an explicit choice, a stored TRON_AI value does not count
        // as an actual selection.
        if (getSharedPrefs().getBoolean("tron_ai_choice_made", false)) {
            return true
        }
        val storedValue = getSharedPrefs().getString("theme_mode", "")
        return !storedValue.orEmpty().equals("TRON_AI", ignoreCase = true)
    }

    /**
     * Null means the key was never written; the getBoolean default is never used because contains
     * is checked first.
     */
    fun autoBlockEnabledSync(): Boolean? =
        if (getSharedPrefs().contains("auto_block_enabled")) getSharedPrefs().getBoolean("auto_block_enabled", true) else null

    /**
     * A blank stored level is reported as null, the same as a missing one.
     */
    fun spamProtectionLevelSync(): String? =
        getSharedPrefs().getString("spam_protection_level", null)?.takeIf { it.isNotBlank() }

    /**
     * Follows the same null-for-unset rule as autoBlockEnabledSync.
     */
    fun blockInternationalCallsSync(): Boolean? =
        if (getSharedPrefs().contains("block_international_calls")) getSharedPrefs().getBoolean("block_international_calls", false) else null

    val customPrimaryColorHex: Flow<String>
    val customSecondaryColorHex: Flow<String>

    val autoBlockEnabled: Flow<Boolean>

    val autoLoudspeakerEnabled: Flow<Boolean>
    suspend fun setAutoLoudspeakerEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("auto_loudspeaker_enabled", enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[UserPreferencesKeys.autoLoudspeakerEnabled] = enabled
        }
    }
    /**
     * Returns false when the value has never been set.
     */
    fun isAutoLoudspeakerEnabledSync(): Boolean = getSharedPrefs().getBoolean("auto_loudspeaker_enabled", false)

    suspend fun setThemeMode(mode: String) {
        // Selecting TRON_AI keeps the previous non-TRON_AI mode as the base theme
        val preserveBase = if (mode.equals("TRON_AI", ignoreCase = true)) {
            // This read must happen before theme_mode is overwritten below, or a TRON_AI selection
            // would see itself as the previous mode.
            val previous = themeModeSync()
            previous.takeUnless { it.equals("TRON_AI", ignoreCase = true) }
        } else {
            mode
        }
        // Null only when TRON_AI is chosen while TRON_AI is already stored, so the existing base
        // survives. Example: DARK sets base DARK, then TRON_AI keeps base DARK, then TRON_AI again
        // leaves it untouched.
        if (preserveBase != null) {
            getSharedPrefs().edit().putString("theme_mode_base", preserveBase).apply()
            context.dataStore.edit { prefs ->
                prefs[UserPreferencesKeys.themeModeBase] = preserveBase
            }
        }
        getSharedPrefs().edit().putString("theme_mode", mode).apply()
        context.dataStore.edit { prefs ->
            prefs[UserPreferencesKeys.themeMode] = mode
        }
        // Runs on every theme change, not only for TRON_AI. The flag passed tells
        // AiAssistantDefaults.answerGiven whether TRON_AI was picked.
        val answer = AiAssistantDefaults.answerGiven(mode.equals("TRON_AI", ignoreCase = true))
        writeTronAiAnswer(answer)
    }

    /**
     * Both colors go through one SharedPreferences editor and one DataStore edit, so each store
     * updates them together. The hex strings are stored exactly as given.
     */
    suspend fun setCustomColors(primaryHex: String, secondaryHex: String) {
        getSharedPrefs().edit()
            .putString("custom_primary_color_hex", primaryHex)
            .putString("custom_secondary_color_hex", secondaryHex)
            .apply()
        context.dataStore.edit { prefs ->
            prefs[UserPreferencesKeys.customPrimaryColorHex] = primaryHex
            prefs[UserPreferencesKeys.customSecondaryColorHex] = secondaryHex
        }
    }

    val spamProtectionLevel: Flow<String>
    val blockInternationalCalls: Flow<Boolean>
    val blockedNamePatterns: Flow<Set<String>>
}
