/*
 * Stores user settings and contacts-backup consent twice, once in a key-value store reached
 * through getSharedPrefs() and once in context.dataStore. Every setter writes both stores, shared
 * prefs first with apply() and then a suspending DataStore edit. Flow properties read only
 * DataStore, and the ...Sync getters read only shared prefs, so either kind of caller sees the
 * same value once both writes are done. Each Flow and its Sync getter use the same default, false
 * for business and backup settings and true for the show... toggles.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.util.ContactsDisclosureConsent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserPreferencesRepository(private val context: Context) {

    /**
     * DataStore keys; their .name strings also serve as the shared-prefs keys, so one name
     * addresses the same setting in both stores.
     */
    private val KEY_AUTO_BACKUP_PROFILE_ENABLED = booleanPreferencesKey("auto_backup_profile_enabled")
    private val KEY_CONTACTS_BACKUP_CONSENT_GRANTED = booleanPreferencesKey("contacts_backup_consent_granted")
    private val KEY_CONTACTS_BACKUP_CONSENT_SCOPE = stringPreferencesKey("contacts_backup_consent_scope")
    private val KEY_CALL_BACKUP_SYNC_ENABLED = booleanPreferencesKey("call_backup_sync_enabled")
    private val KEY_BUSINESS_MODE_ENABLED = booleanPreferencesKey("business_mode_enabled")
    private val KEY_SHOW_RATINGS_AND_REVIEWS_COUNT = booleanPreferencesKey("show_ratings_and_reviews_count")
    private val KEY_DEFAULT_TAB_BUSINESS = booleanPreferencesKey("default_tab_business_enabled")
    private val KEY_SHOW_WHATSAPP_ACTIONS = booleanPreferencesKey("show_whatsapp_actions_enabled")
    private val KEY_SHOW_CONTACT_TAGS = booleanPreferencesKey("show_contact_tags_enabled")
    private val KEY_SHOW_CLOUD_LOOKUP = booleanPreferencesKey("show_cloud_lookup_enabled")

    /**
     * Reads shared prefs only and is false when the key was never written.
     */
    fun isAutoBackupProfileEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(KEY_AUTO_BACKUP_PROFILE_ENABLED.name, false)
    }

    /**
     * A missing key maps to false through == true, so after clearContactsBackupConsent removes the
     * key this emits false.
     */
    val contactsBackupConsentGranted: Flow<Boolean> =
        context.dataStore.data.map { preferences ->
            preferences[KEY_CONTACTS_BACKUP_CONSENT_GRANTED] == true
        }

    /**
     * Emits null while no scope is stored; otherwise the stored name is turned back into a scope
     * by fromStoredName.
     */
    val contactsBackupConsentScope: Flow<ContactsBackupConsentScope?> =
        context.dataStore.data.map { preferences ->
            preferences[KEY_CONTACTS_BACKUP_CONSENT_SCOPE]
                ?.let { ContactsBackupConsentScope.fromStoredName(it) }
        }

    /**
     * Downgrades or drops the requested scope by the disclosure state, then writes the result to
     * both stores. For example, a scope with contacts and profile and no accepted disclosure is
     * stored as PROFILE; a contacts-only scope in that state is dropped entirely.
     */
    suspend fun setContactsBackupConsent(scope: ContactsBackupConsentScope) {
        val accepted = ContactsDisclosureConsent.isAccepted(context.applicationContext)
        // Without the contacts disclosure accepted, only the profile part of the scope is kept
        val shouldPersistContacts = !scope.includesContacts || accepted
        // Kept as requested when it has no contacts part or the disclosure was accepted; otherwise
        // only PROFILE survives, and only if the scope had a profile part.
        val persistedScope = if (shouldPersistContacts) {
            scope
        } else if (scope.includesProfile) {
            ContactsBackupConsentScope.PROFILE
        } else {
            null
        }
        // On null nothing is written, so any consent stored earlier stays as it was.
        persistedScope ?: return

        // Granted and scope are written in one editor so a Sync reader never sees one without the
        // other.
        getSharedPrefs()
            .edit()
            .putBoolean(KEY_CONTACTS_BACKUP_CONSENT_GRANTED.name, true)
            .putString(KEY_CONTACTS_BACKUP_CONSENT_SCOPE.name, persistedScope.name)
            .apply()

        context.dataStore.edit { preferences ->
            preferences[KEY_CONTACTS_BACKUP_CONSENT_GRANTED] = true
            preferences[KEY_CONTACTS_BACKUP_CONSENT_SCOPE] = persistedScope.name
        }
    }

    /**
     * Shared prefs keeps an explicit false while DataStore removes its keys; both read back as
     * false and a null scope through their own defaults.
     */
    suspend fun clearContactsBackupConsent() {
        getSharedPrefs()
            .edit()
            .putBoolean(KEY_CONTACTS_BACKUP_CONSENT_GRANTED.name, false)
            .remove(KEY_CONTACTS_BACKUP_CONSENT_SCOPE.name)
            .apply()

        context.dataStore.edit { preferences ->
            preferences.remove(KEY_CONTACTS_BACKUP_CONSENT_GRANTED)
            preferences.remove(KEY_CONTACTS_BACKUP_CONSENT_SCOPE)
        }
    }

    fun isContactsBackupConsentGrantedSync(): Boolean {
        return getSharedPrefs().getBoolean(KEY_CONTACTS_BACKUP_CONSENT_GRANTED.name, false)
    }

    /**
     * getString yields null when no scope is stored, and that null is passed straight to
     * fromStoredName.
     */
    fun getContactsBackupConsentScopeSync(): ContactsBackupConsentScope? {
        return ContactsBackupConsentScope.fromStoredName(
            getSharedPrefs().getString(KEY_CONTACTS_BACKUP_CONSENT_SCOPE.name, null)
        )
    }

    /**
     * This and the toggles below repeat one pattern: the Flow reads DataStore with a fixed
     * default, and the setter writes shared prefs and then DataStore.
     */
    val callBackupSyncEnabled: Flow<Boolean> =
        context.dataStore.data.map { preferences ->
            preferences[KEY_CALL_BACKUP_SYNC_ENABLED] ?: false
        }

    suspend fun setCallBackupSyncEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(KEY_CALL_BACKUP_SYNC_ENABLED.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_CALL_BACKUP_SYNC_ENABLED] = enabled
        }
    }

    val businessModeEnabled: Flow<Boolean> =
        context.dataStore.data.map { preferences ->
            preferences[KEY_BUSINESS_MODE_ENABLED] ?: false
        }

    suspend fun setBusinessModeEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(KEY_BUSINESS_MODE_ENABLED.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_BUSINESS_MODE_ENABLED] = enabled
        }
    }

    /**
     * Defaults to true, so ratings and review counts show until the user turns them off;
     * isShowRatingsAndReviewsCountSync uses the same default.
     */
    val showRatingsAndReviewsCount: Flow<Boolean> =
        context.dataStore.data.map { preferences ->
            preferences[KEY_SHOW_RATINGS_AND_REVIEWS_COUNT] ?: true
        }

    suspend fun setShowRatingsAndReviewsCount(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(KEY_SHOW_RATINGS_AND_REVIEWS_COUNT.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_SHOW_RATINGS_AND_REVIEWS_COUNT] = enabled
        }
    }

    fun isShowRatingsAndReviewsCountSync(): Boolean {
        return getSharedPrefs().getBoolean(KEY_SHOW_RATINGS_AND_REVIEWS_COUNT.name, true)
    }

    val isDefaultTabBusiness: Flow<Boolean> =
        context.dataStore.data.map { preferences ->
            preferences[KEY_DEFAULT_TAB_BUSINESS] ?: false
        }

    suspend fun setDefaultTabBusinessEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(KEY_DEFAULT_TAB_BUSINESS.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_DEFAULT_TAB_BUSINESS] = enabled
        }
    }

    fun isDefaultTabBusinessEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(KEY_DEFAULT_TAB_BUSINESS.name, false)
    }

    /**
     * Like the other show... toggles, it is on by default in both the Flow and the Sync getter.
     */
    val showWhatsAppActionsEnabled: Flow<Boolean> =
        context.dataStore.data.map { preferences ->
            preferences[KEY_SHOW_WHATSAPP_ACTIONS] ?: true
        }

    suspend fun setWhatsAppActionsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(KEY_SHOW_WHATSAPP_ACTIONS.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_SHOW_WHATSAPP_ACTIONS] = enabled
        }
    }

    fun isWhatsAppActionsEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(KEY_SHOW_WHATSAPP_ACTIONS.name, true)
    }

    val showContactTagsEnabled: Flow<Boolean> =
        context.dataStore.data.map { preferences ->
            preferences[KEY_SHOW_CONTACT_TAGS] ?: true
        }

    suspend fun setContactTagsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(KEY_SHOW_CONTACT_TAGS.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_SHOW_CONTACT_TAGS] = enabled
        }
    }

    fun isContactTagsEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(KEY_SHOW_CONTACT_TAGS.name, true)
    }

    val showCloudLookupEnabled: Flow<Boolean> =
        context.dataStore.data.map { preferences ->
            preferences[KEY_SHOW_CLOUD_LOOKUP] ?: true
        }

    suspend fun setCloudLookupEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(KEY_SHOW_CLOUD_LOOKUP.name, enabled).apply()
        context.dataStore.edit { preferences ->
            preferences[KEY_SHOW_CLOUD_LOOKUP] = enabled
        }
    }

    fun isCloudLookupEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(KEY_SHOW_CLOUD_LOOKUP.name, true)
    }

    /**
     * Builds its key inline and reads only DataStore, defaulting to true. No method here writes
     * this key and it has no shared-prefs mirror, so it stays true unless other code stores a
     * value.
     */
    val showQuickActionsEnabled: Flow<Boolean> =
        context.dataStore.data.map { preferences ->
            preferences[booleanPreferencesKey("show_quick_actions_enabled")] ?: true
        }

}
