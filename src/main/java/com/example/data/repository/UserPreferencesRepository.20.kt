/*
 * Each setting lives in two stores. The Flow properties read the data store. The Sync readers read
 * shared preferences, or the secure mail preferences for the password. Because apply() updates the
 * in-memory preferences at once, a Sync reader sees a new value as soon as the setter's first step
 * returns, while the flows emit only after the suspending data store edit finishes. A flow and its
 * Sync reader use the same default, so an unset key reads alike on both paths.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.example.util.SafeLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// SMTP mail settings, the mail sync toggle, the WhatsApp preferences and the clearing of stored user
// data. Most settings have a flow, a suspending setter that writes shared preferences and then the
// data store, and a synchronous reader. The SMTP password setter writes only the secure mail preferences.
class UserPreferencesRepository(private val context: Context) {

    /**
     * Each flow maps every data store emission to one value and substitutes the default when the
     * key is absent. For example, an empty store yields port 465, an empty username, SSL on and
     * mail sync off.
     */
    val smtpPort: Flow<Int> = context.dataStore.data.map { it[SMTP_PORT_KEY] ?: 465 }
    val smtpUsername: Flow<String> = context.dataStore.data.map { it[SMTP_USERNAME_KEY] ?: "" }
    val smtpPassword: Flow<String> = context.dataStore.data.map { it[SMTP_PASSWORD_KEY] ?: "" }
    val smtpSslEnabled: Flow<Boolean> = context.dataStore.data.map { it[SMTP_SSL_ENABLED_KEY] ?: true }
    val smtpFromName: Flow<String> = context.dataStore.data.map { it[SMTP_FROM_NAME_KEY] ?: "WhoCaller Mail" }
    val smtpFromEmail: Flow<String> = context.dataStore.data.map { it[SMTP_FROM_EMAIL_KEY] ?: "" }
    val mailSyncEnabled: Flow<Boolean> = context.dataStore.data.map { it[MAIL_SYNC_ENABLED_KEY] ?: false }

    /**
     * The preferred app is a free-form string that nothing here checks, and an unset key reads as
     * AUTO both here and in getWhatsappPreferredAppSync.
     */
    val whatsappPreferredApp: Flow<String> = context.dataStore.data.map { it[WA_PREFERRED_APP_KEY] ?: "AUTO" }
    val whatsappAutoTemplatesEnabled: Flow<Boolean> = context.dataStore.data.map { it[WA_AUTO_TEMPLATES_ENABLED_KEY] ?: true }

    /**
     * Shared preferences are written first, so getSmtpHostSync already returns the new host while
     * the data store edit is still suspended. No flow in this class reads SMTP_HOST_KEY.
     */
    suspend fun setSmtpHost(host: String) {
        getSharedPrefs().edit().putString("smtp_host", host).apply()
        context.dataStore.edit { it[SMTP_HOST_KEY] = host }
    }
    /**
     * Falls back to smtp.gmail.com both when the key is missing and when getString hands back
     * null.
     */
    fun getSmtpHostSync(): String {
        return getSharedPrefs().getString("smtp_host", "smtp.gmail.com") ?: "smtp.gmail.com"
    }

    suspend fun setSmtpPort(port: Int) {
        getSharedPrefs().edit().putInt("smtp_port", port).apply()
        context.dataStore.edit { it[SMTP_PORT_KEY] = port }
    }
    fun getSmtpPortSync(): Int {
        return getSharedPrefs().getInt("smtp_port", 465)
    }

    suspend fun setSmtpUsername(user: String) {
        getSharedPrefs().edit().putString("smtp_username", user).apply()
        context.dataStore.edit { it[SMTP_USERNAME_KEY] = user }
    }
    fun getSmtpUsernameSync(): String {
        return getSharedPrefs().getString("smtp_username", "") ?: ""
    }

    /**
     * getSmtpPasswordSync reads this same key from the same secure preferences, so it is the
     * reader that reflects a call here.
     */
    suspend fun setSmtpPassword(pass: String) {
        getSecureMailPrefs().edit().putString("smtp_password", pass).apply()
    }
    fun getSmtpPasswordSync(): String {
        return getSecureMailPrefs().getString("smtp_password", "") ?: ""
    }

    suspend fun setSmtpSslEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("smtp_ssl_enabled", enabled).apply()
        context.dataStore.edit { it[SMTP_SSL_ENABLED_KEY] = enabled }
    }
    fun isSmtpSslEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean("smtp_ssl_enabled", true)
    }

    suspend fun setSmtpFromName(name: String) {
        getSharedPrefs().edit().putString("smtp_from_name", name).apply()
        context.dataStore.edit { it[SMTP_FROM_NAME_KEY] = name }
    }
    fun getSmtpFromNameSync(): String {
        return getSharedPrefs().getString("smtp_from_name", "WhoCaller Mail") ?: "WhoCaller Mail"
    }

    suspend fun setSmtpFromEmail(email: String) {
        getSharedPrefs().edit().putString("smtp_from_email", email).apply()
        context.dataStore.edit { it[SMTP_FROM_EMAIL_KEY] = email }
    }
    fun getSmtpFromEmailSync(): String {
        return getSharedPrefs().getString("smtp_from_email", "") ?: ""
    }

    suspend fun setMailSyncEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("mail_sync_enabled", enabled).apply()
        context.dataStore.edit { it[MAIL_SYNC_ENABLED_KEY] = enabled }
    }
    fun isMailSyncEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean("mail_sync_enabled", false)
    }

    suspend fun setWhatsappPreferredApp(app: String) {
        getSharedPrefs().edit().putString("whatsapp_preferred_app", app).apply()
        context.dataStore.edit { it[WA_PREFERRED_APP_KEY] = app }
    }
    fun getWhatsappPreferredAppSync(): String {
        return getSharedPrefs().getString("whatsapp_preferred_app", "AUTO") ?: "AUTO"
    }

    suspend fun setWhatsappAutoTemplatesEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("whatsapp_auto_templates_enabled", enabled).apply()
        context.dataStore.edit { it[WA_AUTO_TEMPLATES_ENABLED_KEY] = enabled }
    }
    fun isWhatsappAutoTemplatesEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean("whatsapp_auto_templates_enabled", true)
    }

    /**
     * Removes the profile, pinned contact, category order, tag and blocked-pattern keys in a
     * single editor batch, so they disappear together from the in-memory preferences. SMTP, mail
     * sync and WhatsApp entries are not in the list. After this call, their Sync readers still
     * return stored values.
     */
    suspend fun clearUserData() {
        try {
            getSharedPrefs().edit()
                .remove("user_profile_name")
                .remove("user_profile_phone")
                .remove("user_profile_email")
                .remove("user_email_locked")
                .remove("user_profile_bio")
                .remove("user_profile_avatar")
                .remove("user_profile_business")
                .remove("user_profile_links_json")
                .remove("user_profile_handle")
                .remove("user_profile_photo_url")
                .remove("user_profile_cover_photo_url")
                .remove("user_profile_gallery_json")
                .remove("user_profile_is_published")
                .remove("pinned_contacts_set")
                .remove("favorite_category_order_json")
                .remove("personal_custom_tags_set")
                .remove("business_custom_tags_set")
                .remove("custom_tags_set")
                .remove("blocked_name_patterns_set")
                .remove("blocked_prefixes_set")
                .apply()

            // This step runs only if the shared preferences batch did not throw. clear() drops
            // every data store key, so every flow here then reports its default, for example port
            // 465 and preferred app AUTO.
            context.dataStore.edit { it.clear() }
        } catch (e: Exception) {
            // The failure is logged and not rethrown, so a caller cannot tell whether the data
            // store was cleared.
            SafeLog.w("UserPreferencesRepository", "Something in this part did not work", e)
        }
    }

}
