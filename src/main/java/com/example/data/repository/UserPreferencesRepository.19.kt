package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Header, world clock and IMAP settings: each has a flow, a suspending setter that
// writes to shared preferences and the data store, and a synchronous reader.
class UserPreferencesRepository(
    internal val context: Context
) {
    /**
     * Data store keys for the settings. Each name string equals the key that the matching setter
     * and sync reader pass to the shared preferences, so one setting has the same name in both
     * stores.
     */
    companion object {
        private val WORK_MODE_HEADER_ENABLED_KEY = booleanPreferencesKey("work_mode_header_enabled")
        private val FAMILY_VISIBLE_IN_HEADER_KEY = booleanPreferencesKey("family_visible_in_header")
        private val HEADER_VOICE_SEARCH_ENABLED_KEY = booleanPreferencesKey("header_voice_search_enabled")
        private val WORLD_CLOCK_ENABLED_KEY = booleanPreferencesKey("world_clock_enabled")
        private val WORLD_CLOCK_CITIES_JSON_KEY = stringPreferencesKey("world_clock_cities_json")
        private val IMAP_HOST_KEY = stringPreferencesKey("imap_host")
        private val IMAP_PORT_KEY = intPreferencesKey("imap_port")
        private val IMAP_USERNAME_KEY = stringPreferencesKey("imap_username")
        private val IMAP_PASSWORD_KEY = stringPreferencesKey("imap_password")
        private val IMAP_SSL_ENABLED_KEY = booleanPreferencesKey("imap_ssl_enabled")
        private val IMAP_SYNC_INTERVAL_MINUTES_KEY = intPreferencesKey("imap_sync_interval_minutes")
        private val SMTP_HOST_KEY = stringPreferencesKey("smtp_host")
    }

    /**
     * Each flow maps every data store snapshot to a single value and uses a default when the key
     * is absent. The flows are built once per repository, so each getter always returns the same
     * flow object.
     */
    private val workModeHeaderEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[WORK_MODE_HEADER_ENABLED_KEY] ?: false }
    private val familyVisibleInHeaderFlow: Flow<Boolean> = context.dataStore.data.map { it[FAMILY_VISIBLE_IN_HEADER_KEY] ?: false }
    /**
     * The `!= false` test makes an absent key read as true: null != false is true. A setting never
     * written therefore shows the world clock on, which matches the default of true in
     * isWorldClockEnabledSync.
     */
    private val worldClockEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[WORLD_CLOCK_ENABLED_KEY] != false }
    /**
     * An empty string stands for "no saved city list", both here and in
     * getWorldClockCitiesJsonSync.
     */
    private val worldClockCitiesJsonFlow: Flow<String> = context.dataStore.data.map { it[WORLD_CLOCK_CITIES_JSON_KEY] ?: "" }
    private val imapHostFlow: Flow<String> = context.dataStore.data.map { it[IMAP_HOST_KEY] ?: "imap.gmail.com" }
    /**
     * An absent port reads as 993. An absent sync interval reads as 15. The sync readers use these
     * same defaults.
     */
    private val imapPortFlow: Flow<Int> = context.dataStore.data.map { it[IMAP_PORT_KEY] ?: 993 }
    private val imapUsernameFlow: Flow<String> = context.dataStore.data.map { it[IMAP_USERNAME_KEY] ?: "" }
    private val imapPasswordFlow: Flow<String> = context.dataStore.data.map { it[IMAP_PASSWORD_KEY] ?: "" }
    /**
     * This follows the same rule as the world clock flow: an absent key reads as true.
     */
    private val imapSslEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[IMAP_SSL_ENABLED_KEY] != false }
    private val imapSyncIntervalMinutesFlow: Flow<Int> = context.dataStore.data.map { it[IMAP_SYNC_INTERVAL_MINUTES_KEY] ?: 15 }
    private val smtpHostFlow: Flow<String> = context.dataStore.data.map { it[SMTP_HOST_KEY] ?: "smtp.gmail.com" }

    /**
     * The setter writes shared preferences first with apply, which updates the in-memory copy at
     * once and saves to disk in the background. It then suspends until the data store edit
     * completes. A sync reader called right after this returns the new value.
     */
    suspend fun setHeaderVoiceSearchEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("header_voice_search_enabled", enabled).apply()
        context.dataStore.edit { it[HEADER_VOICE_SEARCH_ENABLED_KEY] = enabled }
    }
    /**
     * This reads only shared preferences, so it needs no coroutine. An unset key gives true. No
     * flow exists for this setting, so callers can read it only through this method.
     */
    fun isHeaderVoiceSearchEnabledSync(): Boolean = getSharedPrefs().getBoolean("header_voice_search_enabled", true)

    fun getWorkModeHeaderEnabled(): Flow<Boolean> = workModeHeaderEnabledFlow
    suspend fun setWorkModeHeaderEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("work_mode_header_enabled", enabled).apply()
        context.dataStore.edit { it[WORK_MODE_HEADER_ENABLED_KEY] = enabled }
    }
    /**
     * Each sync reader falls back to the same default as its flow. A setting that was never
     * written therefore reads the same through either path.
     */
    fun isWorkModeHeaderEnabledSync(): Boolean = getSharedPrefs().getBoolean("work_mode_header_enabled", false)

    fun getFamilyVisibleInHeader(): Flow<Boolean> = familyVisibleInHeaderFlow
    suspend fun setFamilyVisibleInHeader(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("family_visible_in_header", enabled).apply()
        context.dataStore.edit { it[FAMILY_VISIBLE_IN_HEADER_KEY] = enabled }
    }
    /**
     * Defaults to false, like familyVisibleInHeaderFlow.
     */
    fun isFamilyVisibleInHeaderSync(): Boolean = getSharedPrefs().getBoolean("family_visible_in_header", false)

    fun getWorldClockEnabled(): Flow<Boolean> = worldClockEnabledFlow
    suspend fun setWorldClockEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("world_clock_enabled", enabled).apply()
        context.dataStore.edit { it[WORLD_CLOCK_ENABLED_KEY] = enabled }
    }
    fun isWorldClockEnabledSync(): Boolean = getSharedPrefs().getBoolean("world_clock_enabled", true)

    fun getWorldClockCitiesJson(): Flow<String> = worldClockCitiesJsonFlow
    suspend fun setWorldClockCitiesJson(json: String) {
        getSharedPrefs().edit().putString("world_clock_cities_json", json).apply()
        context.dataStore.edit { it[WORLD_CLOCK_CITIES_JSON_KEY] = json }
    }
    /**
     * getString returns a nullable String, so the elvis operator turns null into an empty string.
     * The readers for host and username below do the same.
     */
    fun getWorldClockCitiesJsonSync(): String = getSharedPrefs().getString("world_clock_cities_json", "") ?: ""

    fun getImapHost(): Flow<String> = imapHostFlow
    suspend fun setImapHost(host: String) {
        getSharedPrefs().edit().putString("imap_host", host).apply()
        context.dataStore.edit { it[IMAP_HOST_KEY] = host }
    }
    /**
     * If no host is stored, this returns the same default host string that imapHostFlow uses.
     */
    fun getImapHostSync(): String = getSharedPrefs().getString("imap_host", "imap.gmail.com") ?: "imap.gmail.com"

    fun getImapPort(): Flow<Int> = imapPortFlow
    suspend fun setImapPort(port: Int) {
        getSharedPrefs().edit().putInt("imap_port", port).apply()
        context.dataStore.edit { it[IMAP_PORT_KEY] = port }
    }
    /**
     * Returns 993 when no port was ever written.
     */
    fun getImapPortSync(): Int = getSharedPrefs().getInt("imap_port", 993)

    fun getImapUsername(): Flow<String> = imapUsernameFlow
    suspend fun setImapUsername(user: String) {
        getSharedPrefs().edit().putString("imap_username", user).apply()
        context.dataStore.edit { it[IMAP_USERNAME_KEY] = user }
    }
    fun getImapUsernameSync(): String = getSharedPrefs().getString("imap_username", "") ?: ""

    fun getImapPassword(): Flow<String> = imapPasswordFlow
    // The password is kept only in the secure mail preferences, not in the data store.
    suspend fun setImapPassword(pass: String) {
        getSecureMailPrefs().edit().putString("imap_password", pass).apply()
    }
    /**
     * Reads the same secure mail preferences that setImapPassword writes to. An unset password
     * gives an empty string.
     */
    fun getImapPasswordSync(): String = getSecureMailPrefs().getString("imap_password", "") ?: ""

    fun getImapSslEnabled(): Flow<Boolean> = imapSslEnabledFlow
    suspend fun setImapSslEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("imap_ssl_enabled", enabled).apply()
        context.dataStore.edit { it[IMAP_SSL_ENABLED_KEY] = enabled }
    }
    /**
     * An unset key gives true, which matches the `!= false` rule in imapSslEnabledFlow.
     */
    fun isImapSslEnabledSync(): Boolean = getSharedPrefs().getBoolean("imap_ssl_enabled", true)

    fun getImapSyncIntervalMinutes(): Flow<Int> = imapSyncIntervalMinutesFlow
    suspend fun setImapSyncIntervalMinutes(interval: Int) {
        // The interval is stored exactly as passed, so zero or negative values go into both stores
        // unchanged.
        getSharedPrefs().edit().putInt("imap_sync_interval_minutes", interval).apply()
        context.dataStore.edit { it[IMAP_SYNC_INTERVAL_MINUTES_KEY] = interval }
    }
    fun getImapSyncIntervalMinutesSync(): Int = getSharedPrefs().getInt("imap_sync_interval_minutes", 15)

    /**
     * The SMTP host is offered only as a flow. It falls back to its default host string while
     * SMTP_HOST_KEY is absent from the data store.
     */
    fun getSmtpHost(): Flow<String> = smtpHostFlow

}
