/*
 * Keeps user settings for pinned contacts, consent flags and assistant toggles, writing each value
 * both to a DataStore and to SharedPreferences. The suspend setters update both stores, while the
 * Sync readers look only at SharedPreferences, so a Sync read sees a change only after a setter
 * has run. Pinned numbers are normalized before storage and matched loosely when read. Pin changes
 * made by the user also mark the pins as user-modified and add an audit entry.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.util.ActionAuditTrailManager
import com.example.util.AuditActionType
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlinx.coroutines.flow.Flow

class UserPreferencesRepository(private val context: Context) {

    val multiTagConsentGranted: Flow<Boolean>
    val expandedPinsConsentGranted: Flow<Boolean>
    val pinnedContactsEnabled: Flow<Boolean>
    val venomAiMasterEnabled: Flow<Boolean>
    val spideyAiEnabled: Flow<Boolean>
    val tronAiEnabled: Flow<Boolean>

    suspend fun setPinnedContacts(phones: Set<String>, isUserAction: Boolean) {
        // Each number keeps its normalized form when that is non-blank, otherwise its trimmed raw
        // text, and blank entries are dropped; toSet then merges duplicates, so " 555 " and "555"
        // kept raw become one entry.
        val normalized = phones.mapNotNull { rawNum ->
            when {
                PhoneNumberNormalizer.normalize(rawNum).isNotBlank() -> PhoneNumberNormalizer.normalize(rawNum)
                rawNum.trim().isNotBlank() -> rawNum.trim()
                else -> null
            }
        }.toSet()

        context.dataStore.edit { prefs ->
            prefs[stringSetPreferencesKey("pinned_contacts_set")] = normalized

            // Also kept in SharedPreferences for the synchronous readers
            val prefsEditor = getSharedPrefs().edit()
            // Only user actions set the initialized and modified flags, and a non-user call never
            // clears them, so hasUserModifiedPins stays true once any user edit has happened.
            if (isUserAction) {
                prefsEditor.putBoolean("pinned_contacts_initialized", true)
                prefsEditor.putBoolean("pinned_contacts_modified_by_user", true)
            }
            prefsEditor.putStringSet("pinned_contacts_set", normalized).apply()
        }

        // The audit entry is written after the DataStore edit completes and records only the batch
        // size, not the numbers.
        if (isUserAction) {
            ActionAuditTrailManager.logEvent(
                context,
                AuditActionType.SETTINGS_CHANGE,
                "PINNED_CONTACTS_SET",
                "ALL",
                "Updated pinned contacts batch (size=${normalized.size})"
            )
        }
    }

    fun hasUserModifiedPins(): Boolean {
        return getSharedPrefs().getBoolean("pinned_contacts_modified_by_user", false)
    }

    /**
     * Returns false whenever pinning is disabled; the enabled flag reads as true until it is
     * explicitly turned off.
     */
    fun isContactPinnedSync(phone: String): Boolean {
        val enabled = isPinnedContactsEnabledSync()
        if (!enabled) return false
        val normalized = PhoneNumberNormalizer.normalize(phone)
        // basicClean keeps only digits and '+', so "(555) 123-4567" becomes "5551234567", which
        // gives a second form to match on when the normalizer returns blank.
        val basicClean = phone.replace(Regex("[^0-9+]"), "").trim()
        if (normalized.isBlank() && basicClean.isBlank()) return false

        val sharedSet = getSharedPrefs().getStringSet("pinned_contacts_set", emptySet()) ?: emptySet()

        // A stored set with more than ten entries, or an empty one, returns false without any
        // comparison.
        if (sharedSet.size > 10) return false
        if (sharedSet.isEmpty()) return false

        // For each stored entry, matching tries exact equality with the normalized, digits-only
        // and trimmed forms, then normalizes the stored entry, then falls back to isSameNumber;
        // the first hit ends the search.
        return sharedSet.any { pinned ->
            if (pinned == normalized || pinned == basicClean || pinned == phone.trim()) {
                true
            } else {
                val pinnedNorm = PhoneNumberNormalizer.normalize(pinned)
                if (pinnedNorm == normalized) {
                    true
                } else {
                    PhoneNumberNormalizer.isSameNumber(pinned, phone)
                }
            }
        
        }
    }

    /**
     * SharedPreferences is written first with apply, so Sync readers see the new value before the
     * DataStore write suspends.
     */
    suspend fun setMultiTagConsentGranted(granted: Boolean) {
        getSharedPrefs().edit()
            .putBoolean("multi_tag_consent_granted", granted)
            .apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey("multi_tag_consent_granted")] = granted
        }
    }

    fun isMultiTagConsentGrantedSync(): Boolean {
        return getSharedPrefs().getBoolean("multi_tag_consent_granted", false)
    }

    suspend fun setExpandedPinsConsentGranted(granted: Boolean) {
        getSharedPrefs().edit()
            .putBoolean("expanded_pins_consent_granted", granted)
            .apply()
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey("expanded_pins_consent_granted")] = granted
        }
    }

    fun isExpandedPinsConsentGrantedSync(): Boolean {
        return getSharedPrefs().getBoolean("expanded_pins_consent_granted", false)
    }

      suspend fun setPinnedContactsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("pinned_contacts_enabled", enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[booleanPreferencesKey("pinned_contacts_enabled")] = enabled
        }
    }

    /**
     * Defaults to true, so pinning counts as enabled until it is explicitly turned off.
     */
    fun isPinnedContactsEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean("pinned_contacts_enabled", true)
    }

      suspend fun setVenomAiMasterEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("venom_ai_master_enabled", enabled).apply()
        // A failure while writing the separate venom_ai_preferences file is only logged, and the
        // DataStore write still goes ahead.
        try {
            val spec = context.getSharedPreferences("venom_ai_preferences", Context.MODE_PRIVATE)
            spec.edit().putBoolean("venom_enabled", enabled).apply()
        
        } catch (e: Exception) {
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
        context.dataStore.edit { preferences ->
            preferences[booleanPreferencesKey("venom_ai_master_enabled")] = enabled
        }
    }

    /**
     * Defaults to true when the key has never been written.
     */
    fun isVenomAiMasterEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean("venom_ai_master_enabled", true)
    }

      suspend fun setSpideyAiEnabled(enabled: Boolean) {
        val answer = AiAssistantDefaults.answerGiven(enabled)
        writeSpideyAnswer(answer)
        writeSpideyPlainCopies(answer.enabled)
    }

    fun isSpideyAiEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean("spidey_ai_enabled", true)
    }

      /**
       * Enabling always switches the theme to TRON_AI, and disabling restores whatever
       * baseThemeModeSync returns.
       */
      suspend fun setTronAiEnabled(enabled: Boolean) {
        writeTronAiAnswer(AiAssistantDefaults.answerGiven(enabled))
        // Switch to the TRON_AI theme, or back to the base theme when disabled.
        if (enabled) {
            setThemeMode("TRON_AI")
        } else {
            val revert = baseThemeModeSync()
            setThemeMode(revert)
        }
    }

    /**
     * Reads only SharedPreferences and defaults to true when the key has never been written.
     */
    fun isTronAiEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean("tron_ai_enabled", true)
    }

}
