/*
 * Stores on/off switches for the optional actions and the call action drawer, plus a verified-SIM
 * flag. Each switch is a Boolean kept under one key name in two stores. Callers observe it as a
 * Flow read from the DataStore, or read it on the spot from SharedPreferences through a Sync
 * getter. A setter updates both stores, so the two views agree only while every write goes through
 * these setters.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The context is passed to getDataStore on every Flow build and every edit.
 */
class UserPreferencesRepository(private val context: Context) {
    
    /**
     * These strings are used both as SharedPreferences key names and, wrapped by
     * booleanPreferencesKey, as DataStore keys. Renaming one strands any value already saved under
     * the old name in both stores.
     */
    private val SHOW_COMMENT_ACTIONS_ENABLED_KEY = "show_comment_actions_enabled"
    private val SHOW_NOTES_ACTIONS_ENABLED_KEY = "show_notes_actions_enabled"
    private val SHOW_FILES_VAULT_ACTIONS_ENABLED_KEY = "show_files_vault_actions_enabled"
    private val SHOW_GOOGLE_MEET_ACTIONS_ENABLED_KEY = "show_google_meet_actions_enabled"
    private val SHOW_RATE_REVIEW_ACTIONS_ENABLED_KEY = "show_rate_review_actions_enabled"
    private val CALL_ACTION_DRAWER_ENABLED_KEY = "call_action_drawer_enabled"
    private val SHOW_FOLLOW_UP_ACTIONS_ENABLED_KEY = "show_follow_up_actions_enabled"
    private val SHOW_PIN_ACTIONS_ENABLED_KEY = "show_pin_actions_enabled"
    private val SHOW_COPY_ACTION_ENABLED_KEY = "show_copy_action_enabled"
    private val COLLAPSIBLE_ACTION_ICONS_ENABLED_KEY = "collapsible_action_icons_enabled"

    /**
     * Reads the has_verified_sim key and emits false when it has never been written. No getter or
     * setter here writes that key.
     */
    val isSimVerified: Flow<Boolean> = getDataStore(context).data.map { prefs -> prefs[booleanPreferencesKey("has_verified_sim")] ?: false }

    // Each setter writes the value to SharedPreferences for synchronous reads and mirrors it into the DataStore.
    suspend fun setCommentActionsEnabled(enabled: Boolean) {
        // SharedPreferences apply() changes the in-memory value at once and writes to disk later,
        // so a Sync getter called right after sees the new value. The DataStore edit suspends
        // until it is written. If it throws, the exception reaches the caller after
        // SharedPreferences has already changed, and the two stores differ until the next
        // successful set.
        getSharedPrefs().edit().putBoolean(SHOW_COMMENT_ACTIONS_ENABLED_KEY, enabled).apply()
        getDataStore(context).edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_COMMENT_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    /**
     * Falls back to true when the key was never written, so a fresh install shows comment actions.
     */
    fun isCommentActionsEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(SHOW_COMMENT_ACTIONS_ENABLED_KEY, true)
    }

    /**
     * Maps every DataStore snapshot to this key's value. On a fresh install it emits true; after
     * setNotesActionsEnabled(false) completes, collectors receive false. The default here must
     * match the one in isNotesActionsEnabledSync, or the two reads disagree before the first
     * write.
     */
    val showNotesActionsEnabled: Flow<Boolean> = getDataStore(context).data.map { prefs ->
        prefs[booleanPreferencesKey(SHOW_NOTES_ACTIONS_ENABLED_KEY)] ?: true
    }

    suspend fun setNotesActionsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(SHOW_NOTES_ACTIONS_ENABLED_KEY, enabled).apply()
        getDataStore(context).edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_NOTES_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    /**
     * Reads SharedPreferences without suspending, for callers that cannot wait on the Flow.
     */
    fun isNotesActionsEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(SHOW_NOTES_ACTIONS_ENABLED_KEY, true)
    }

    val showFilesVaultActionsEnabled: Flow<Boolean> = getDataStore(context).data.map { prefs ->
        prefs[booleanPreferencesKey(SHOW_FILES_VAULT_ACTIONS_ENABLED_KEY)] ?: true
    }

    suspend fun setFilesVaultActionsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(SHOW_FILES_VAULT_ACTIONS_ENABLED_KEY, enabled).apply()
        getDataStore(context).edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_FILES_VAULT_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    fun isFilesVaultActionsEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(SHOW_FILES_VAULT_ACTIONS_ENABLED_KEY, true)
    }

    val showGoogleMeetActionsEnabled: Flow<Boolean> = getDataStore(context).data.map { prefs ->
        prefs[booleanPreferencesKey(SHOW_GOOGLE_MEET_ACTIONS_ENABLED_KEY)] ?: true
    }

    suspend fun setGoogleMeetActionsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(SHOW_GOOGLE_MEET_ACTIONS_ENABLED_KEY, enabled).apply()
        getDataStore(context).edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_GOOGLE_MEET_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    fun isGoogleMeetActionsEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(SHOW_GOOGLE_MEET_ACTIONS_ENABLED_KEY, true)
    }

    val showRateReviewActionsEnabled: Flow<Boolean> = getDataStore(context).data.map { prefs ->
        prefs[booleanPreferencesKey(SHOW_RATE_REVIEW_ACTIONS_ENABLED_KEY)] ?: true
    }

    suspend fun setRateReviewActionsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(SHOW_RATE_REVIEW_ACTIONS_ENABLED_KEY, enabled).apply()
        getDataStore(context).edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_RATE_REVIEW_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    fun isRateReviewActionsEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(SHOW_RATE_REVIEW_ACTIONS_ENABLED_KEY, true)
    }

    /**
     * Defaults to true like the action switches above, so the drawer is on until a setter turns it
     * off.
     */
    val callActionDrawerEnabled: Flow<Boolean> = getDataStore(context).data.map { prefs ->
        prefs[booleanPreferencesKey(CALL_ACTION_DRAWER_ENABLED_KEY)] ?: true
    }

    /**
     * Follows the same two-store order as the other setters: SharedPreferences first, then the
     * suspending DataStore edit.
     */
    suspend fun setCallActionDrawerEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(CALL_ACTION_DRAWER_ENABLED_KEY, enabled).apply()
        getDataStore(context).edit { prefs ->
            prefs[booleanPreferencesKey(CALL_ACTION_DRAWER_ENABLED_KEY)] = enabled
        }
    }

    fun isCallActionDrawerEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(CALL_ACTION_DRAWER_ENABLED_KEY, true)
    }

    val showFollowUpActionsEnabled: Flow<Boolean> = getDataStore(context).data.map { prefs ->
        prefs[booleanPreferencesKey(SHOW_FOLLOW_UP_ACTIONS_ENABLED_KEY)] ?: true
    }

    suspend fun setFollowUpActionsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(SHOW_FOLLOW_UP_ACTIONS_ENABLED_KEY, enabled).apply()
        getDataStore(context).edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_FOLLOW_UP_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    fun isFollowUpActionsEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(SHOW_FOLLOW_UP_ACTIONS_ENABLED_KEY, true)
    }

    val showPinActionsEnabled: Flow<Boolean> = getDataStore(context).data.map { prefs ->
        prefs[booleanPreferencesKey(SHOW_PIN_ACTIONS_ENABLED_KEY)] ?: true
    }

    suspend fun setPinActionsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(SHOW_PIN_ACTIONS_ENABLED_KEY, enabled).apply()
        getDataStore(context).edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_PIN_ACTIONS_ENABLED_KEY)] = enabled
        }
    }

    fun isPinActionsEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(SHOW_PIN_ACTIONS_ENABLED_KEY, true)
    }

    val showCopyActionEnabled: Flow<Boolean> = getDataStore(context).data.map { prefs ->
        prefs[booleanPreferencesKey(SHOW_COPY_ACTION_ENABLED_KEY)] ?: true
    }

    suspend fun setCopyActionEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(SHOW_COPY_ACTION_ENABLED_KEY, enabled).apply()
        getDataStore(context).edit { prefs ->
            prefs[booleanPreferencesKey(SHOW_COPY_ACTION_ENABLED_KEY)] = enabled
        }
    }

    fun isCopyActionEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(SHOW_COPY_ACTION_ENABLED_KEY, true)
    }

    /**
     * Unlike the other switches, this one defaults to false, so icons start uncollapsed until a
     * setter enables collapsing.
     */
    val collapsibleActionIconsEnabled: Flow<Boolean> = getDataStore(context).data.map { prefs ->
        prefs[booleanPreferencesKey(COLLAPSIBLE_ACTION_ICONS_ENABLED_KEY)] ?: false
    }

    suspend fun setCollapsibleActionIconsEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean(COLLAPSIBLE_ACTION_ICONS_ENABLED_KEY, enabled).apply()
        getDataStore(context).edit { prefs ->
            prefs[booleanPreferencesKey(COLLAPSIBLE_ACTION_ICONS_ENABLED_KEY)] = enabled
        }
    }

    /**
     * The false default here has to stay equal to the one in collapsibleActionIconsEnabled.
     * Otherwise a never-set value reads differently depending on which getter is used.
     */
    fun isCollapsibleActionIconsEnabledSync(): Boolean {
        return getSharedPrefs().getBoolean(COLLAPSIBLE_ACTION_ICONS_ENABLED_KEY, false)
    }

}
