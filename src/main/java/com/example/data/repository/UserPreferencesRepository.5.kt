/*
 * Stores call-blocking settings twice: once in SharedPreferences through getSharedPrefs and once
 * in the context's DataStore under the matching preferences key. Each setter writes
 * SharedPreferences first with apply, which returns before the disk write, then suspends until the
 * DataStore edit completes. Reads are Flows mapped from DataStore data, with a default when a key
 * is absent. Set-valued settings are native string sets in SharedPreferences but one comma-joined
 * string in DataStore, so both encodings must be updated together.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserPreferencesRepository(private val context: Context) {

    suspend fun setAutoBlockEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("auto_block_enabled", enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[AUTO_BLOCK_ENABLED_KEY] = enabled
        }
    }

    suspend fun setSpamProtectionLevel(level: String) {
        getSharedPrefs().edit().putString("spam_protection_level", level).apply()
        context.dataStore.edit { prefs ->
            prefs[SPAM_PROTECTION_LEVEL_KEY] = level
        }
    }

    suspend fun setBlockInternationalCalls(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("block_international_calls", enabled).apply()
        context.dataStore.edit { prefs ->
            prefs[BLOCK_INTERNATIONAL_CALLS_KEY] = enabled
        }
    }

    suspend fun setBlockedNamePatterns(patterns: Set<String>) {
        getSharedPrefs().edit().putStringSet("blocked_name_patterns_set", patterns).apply()
        // DataStore keeps the set as one string, e.g. {"spam","promo"} becomes "spam,promo", in
        // the set's iteration order.
        context.dataStore.edit { prefs ->
            prefs[BLOCKED_NAME_PATTERNS_KEY] = patterns.joinToString(",")
        }
    }

    /**
     * Splitting and dropping blank pieces turns an absent or empty value into an empty set;
     * "+1,,44" yields {"+1","44"}.
     */
    val blockedPrefixes: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        prefs[BLOCKED_PREFIXES_KEY]?.split(",")?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
    }

    suspend fun setBlockedPrefixes(prefixes: Set<String>) {
        getSharedPrefs().edit().putStringSet("blocked_prefixes_set", prefixes).apply()
        context.dataStore.edit { prefs ->
            prefs[BLOCKED_PREFIXES_KEY] = prefixes.joinToString(",")
        }
    }

    suspend fun addBlockedPrefix(prefix: String) {
        val cleanPrefix = prefix.trim()
        if (cleanPrefix.isBlank()) return
        
        // Update SharedPrefs
        val currentSet = getSharedPrefs().getStringSet("blocked_prefixes_set", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        currentSet.add(cleanPrefix)
        getSharedPrefs().edit().putStringSet("blocked_prefixes_set", currentSet).apply()
        
        context.dataStore.edit { prefs ->
            val currentRaw = prefs[BLOCKED_PREFIXES_KEY] ?: ""
            val currentList = currentRaw.split(",").filter { it.isNotBlank() }.toMutableSet()
            if (currentList.add(cleanPrefix)) {
                prefs[BLOCKED_PREFIXES_KEY] = currentList.joinToString(",")
            }
        }
    }

    suspend fun removeBlockedPrefix(prefix: String) {
        // Blank input is not rejected here, but a blank prefix never matches in DataStore because
        // blank pieces are filtered out when splitting.
        val cleanPrefix = prefix.trim()
        
        // Update SharedPrefs
        val currentSet = getSharedPrefs().getStringSet("blocked_prefixes_set", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        currentSet.remove(cleanPrefix)
        getSharedPrefs().edit().putStringSet("blocked_prefixes_set", currentSet).apply()

        context.dataStore.edit { prefs ->
            val currentRaw = prefs[BLOCKED_PREFIXES_KEY] ?: ""
            val currentList = currentRaw.split(",").filter { it.isNotBlank() }.toMutableSet()
            // The string is rewritten only when remove returns true, so an absent prefix causes no
            // DataStore change.
            if (currentList.remove(cleanPrefix)) {
                prefs[BLOCKED_PREFIXES_KEY] = currentList.joinToString(",")
            }
        }
    }

    val logVerificationWindowSeconds: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[LOG_VERIFICATION_WINDOW_KEY] ?: 90
    }

    suspend fun setLogVerificationWindowSeconds(seconds: Int) {
        getSharedPrefs().edit().putInt("log_verification_window_seconds", seconds).apply()
        context.dataStore.edit { prefs ->
            prefs[LOG_VERIFICATION_WINDOW_KEY] = seconds
        }
    }

    suspend fun addBlockedNamePattern(pattern: String) {
        // The blank check comes before trimming, so "  " is rejected and " spam " is stored as
        // "spam" in both stores.
        if (pattern.isBlank()) return
        
        // Update SharedPrefs
        val currentSet = getSharedPrefs().getStringSet("blocked_name_patterns_set", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        currentSet.add(pattern.trim())
        getSharedPrefs().edit().putStringSet("blocked_name_patterns_set", currentSet).apply()

        context.dataStore.edit { prefs ->
            val currentRaw = prefs[BLOCKED_NAME_PATTERNS_KEY] ?: ""
            val currentList = currentRaw.split(",").filter { it.isNotBlank() }.toMutableSet()
            if (currentList.add(pattern.trim())) {
                prefs[BLOCKED_NAME_PATTERNS_KEY] = currentList.joinToString(",")
            }
        }
    }

    val callerRingtoneUri: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[CALLER_RINGTONE_URI_KEY] ?: ""
    }

    suspend fun setCallerRingtoneUri(uri: String) {
        getSharedPrefs().edit().putString("caller_ringtone_uri", uri).apply()
        context.dataStore.edit { prefs ->
            prefs[CALLER_RINGTONE_URI_KEY] = uri
        }
    }

    /**
     * Reads its key the same way as callerRingtoneUri, with the same empty-string default.
     */
    val smsRingtoneUri: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[SMS_RINGTONE_URI_KEY] ?: ""
    }

}
