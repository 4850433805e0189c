/*
 * Stores the user's ringtone URIs, the lock-screen flag, the profile fields and the email-lock
 * flag as key-value preferences. Each setter writes the value first to shared preferences and
 * then, suspending, to the data store. Each reader is a Flow mapped from the data store's
 * snapshots, with a default for a missing key. The synchronous getters near the end read the
 * shared-preferences copy instead, so they can be called outside a coroutine. The name and phone
 * setters also pass the new value to CallerNameRules once both writes finish.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.util.CallerNameRules
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Ringtone, profile and email-lock preferences are kept both in shared preferences and in the data store.
class UserPreferencesRepository(private val context: Context) {

    /**
     * Each key's name string matches the literal key used for the same value in shared
     * preferences, so a rename has to be made in both places.
     */
    private companion object {
        val SMS_RINGTONE_URI = stringPreferencesKey("sms_ringtone_uri")
        val NOTIFICATION_RINGTONE_URI = stringPreferencesKey("notification_ringtone_uri")
        val ALARM_RINGTONE_URI = stringPreferencesKey("alarm_ringtone_uri")
        val SHOW_WHEN_LOCKED_ENABLED = androidx.datastore.preferences.core.booleanPreferencesKey("show_when_locked_enabled")

        // Profile preferences
        val USER_PROFILE_NAME = stringPreferencesKey("user_profile_name")
        val USER_PROFILE_PHONE = stringPreferencesKey("user_profile_phone")
        val USER_PROFILE_COUNTRY_CODE = stringPreferencesKey("user_profile_country_code")
        val USER_PROFILE_COUNTRY_ISO = stringPreferencesKey("user_profile_country_iso")
        val USER_PROFILE_EMAIL = stringPreferencesKey("user_profile_email")
        val USER_PROFILE_BIO = stringPreferencesKey("user_profile_bio")
        val USER_EMAIL_LOCKED = androidx.datastore.preferences.core.booleanPreferencesKey("user_email_locked")
    }

    /**
     * Shared preferences apply() updates its in-memory map at once and writes to disk later, so
     * synchronous readers see the new URI immediately. The data store edit then suspends until its
     * own write completes. If that edit throws, the shared-preferences copy has already changed.
     */
    suspend fun setSmsRingtoneUri(uri: String) {
        getSharedPrefs().edit().putString("sms_ringtone_uri", uri).apply()
        context.dataStore.edit { preferences ->
            preferences[SMS_RINGTONE_URI] = uri
        }
    }

    // Notification ringtone preference
    val notificationRingtoneUri: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[NOTIFICATION_RINGTONE_URI] ?: ""
    }

    suspend fun setNotificationRingtoneUri(uri: String) {
        getSharedPrefs().edit().putString("notification_ringtone_uri", uri).apply()
        context.dataStore.edit { preferences ->
            preferences[NOTIFICATION_RINGTONE_URI] = uri
        }
    }

    // Alarm ringtone preference
    val alarmRingtoneUri: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[ALARM_RINGTONE_URI] ?: ""
    }

    suspend fun setAlarmRingtoneUri(uri: String) {
        getSharedPrefs().edit().putString("alarm_ringtone_uri", uri).apply()
        context.dataStore.edit { preferences ->
            preferences[ALARM_RINGTONE_URI] = uri
        }
    }

    // Show When Locked pref
    val showWhenLockedEnabled: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[SHOW_WHEN_LOCKED_ENABLED] ?: true
    }

    /**
     * Only the data store is written, so this flag has no shared-preferences copy, and a missing
     * key reads as true.
     */
    suspend fun setShowWhenLockedEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[SHOW_WHEN_LOCKED_ENABLED] = enabled
        }
    }

    // User Profile Identity Preferences
    val userProfileName: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[USER_PROFILE_NAME] ?: ""
    }

    suspend fun setUserProfileName(name: String) {
        getSharedPrefs().edit().putString("user_profile_name", name).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_PROFILE_NAME] = name
        }
        // Reached only after both stores are written, so if the data store edit throws,
        // CallerNameRules is not given the name.
        CallerNameRules.rememberAccountHolderName(name)
    }

    /**
     * Like the other string flows, this yields an empty string when the key is missing. The data
     * store's data flow emits on any preference change, so collectors may receive the same phone
     * repeatedly.
     */
    val userProfilePhone: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[USER_PROFILE_PHONE] ?: ""
    }

    suspend fun setUserProfilePhone(phone: String) {
        getSharedPrefs().edit().putString("user_profile_phone", phone).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_PROFILE_PHONE] = phone
        }
        CallerNameRules.rememberAccountHolderPhone(phone)
    }

    val userProfileCountryCode: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[USER_PROFILE_COUNTRY_CODE] ?: ""
    }

    suspend fun setUserProfileCountryCode(code: String) {
        getSharedPrefs().edit().putString("user_profile_country_code", code).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_PROFILE_COUNTRY_CODE] = code
        }
    }

    val userProfileCountryIso: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[USER_PROFILE_COUNTRY_ISO] ?: ""
    }

    suspend fun setUserProfileCountryIso(iso: String) {
        // Uppercases with the locale-invariant uppercase() and then trims, so " gb " is stored as
        // "GB". The same cleaned value goes to both stores.
        val clean = iso.uppercase().trim()
        getSharedPrefs().edit().putString("user_profile_country_iso", clean).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_PROFILE_COUNTRY_ISO] = clean
        }
    }

    val userProfileEmail: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[USER_PROFILE_EMAIL] ?: ""
    }

    suspend fun setUserProfileEmail(email: String) {
        getSharedPrefs().edit().putString("user_profile_email", email).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_PROFILE_EMAIL] = email
        }
    }

    // Email Locked status
    val isEmailLocked: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[USER_EMAIL_LOCKED] ?: false
    }

    // Alias for isEmailLocked
    val isUserEmailLocked: Flow<Boolean> get() = isEmailLocked

    /**
     * setUserEmailLocked delegates here, so both names write the same shared-preferences flag read
     * by isEmailLockedSync and the data store flag behind isEmailLocked.
     */
    suspend fun setEmailLocked(locked: Boolean) {
        getSharedPrefs().edit().putBoolean("user_email_locked", locked).apply()
        context.dataStore.edit { prefs ->
            prefs[USER_EMAIL_LOCKED] = locked
        }
    }

    // Alias for setEmailLocked
    suspend fun setUserEmailLocked(locked: Boolean) = setEmailLocked(locked)

    // Synchronous reads from shared preferences
    val isEmailLockedSync: Boolean get() = getSharedPrefs().getBoolean("user_email_locked", false)
    /**
     * A null from getString becomes an empty string, matching the data store flow's default for a
     * missing email.
     */
    val userProfileEmailSync: String get() = getSharedPrefs().getString("user_profile_email", "") ?: ""

    /**
     * A missing bio reads as an empty string.
     */
    val userProfileBio: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[USER_PROFILE_BIO] ?: ""
    }

}
