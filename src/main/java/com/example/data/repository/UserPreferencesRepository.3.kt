/*
 * Keeps the user's personal custom tags in two stores, a shared-preferences string set and a
 * DataStore set, and queues each added or removed tag for a cloud push. Each tag mutator writes
 * shared preferences first, then edits DataStore, then queues the change and schedules a drain.
 * The personalCustomTags flow reads only DataStore, so observers see a change once that edit
 * finishes.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.datastore.preferences.core.edit
import com.example.data.sync.CloudPusher
import com.example.data.sync.LocalFirstSyncQueue
import com.example.util.SecurePreferencesVault
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class UserPreferencesRepository(
    private val context: Context,
    private val pendingSync: LocalFirstSyncQueue,
    private val cloudPusher: Lazy<CloudPusher>
) {
    private val sharedPrefs: SharedPreferences by lazy {
        SecurePreferencesVault.getSensitivePrefs(context.applicationContext)
    }

    /**
     * Queues the tag's present or absent state and schedules a drain; reading cloudPusher.value
     * here is what first creates the CloudPusher.
     */
    private suspend fun rememberLabelListChanged(tag: String, present: Boolean) {
        pendingSync.enqueueLabelList(tag, present)
        pendingSync.scheduleDrain(cloudPusher.value)
    }

    // Turns disabled cloud and contact tag settings back on, unless all migration flags are already set.
    private suspend fun repairCloudIdentityDefaults() {
        // This one snapshot decides everything below; each setting prefers its DataStore value,
        // falls back to the shared-preferences key, and counts as enabled when both are missing.
        val p = context.dataStore.data.first()
        if (p[Keys.CLOUD_TAGS_DEFAULT_ON_MIGRATED_V1] == true &&
            p[Keys.CLOUD_LOOKUP_DEFAULT_ON_MIGRATED_V1] == true &&
            p[Keys.CONTACT_TAGS_DEFAULT_ON_MIGRATED_V1] == true
        ) {
            return
        }
        val premiumCloudTags =
            p[Keys.CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED]
                ?: sharedPrefs.getBoolean("cloud_tags_favorites_premium_enabled", true)
        val legacyCloudLookup =
            p[Keys.SHOW_CLOUD_LOOKUP_ENABLED]
                ?: sharedPrefs.getBoolean("show_cloud_lookup_enabled", true)
        val legacyContactTags =
            p[Keys.SHOW_CONTACT_TAGS_ENABLED]
                ?: sharedPrefs.getBoolean("show_contact_tags_enabled", true)
        // Only an explicit false is forced: a stored show_cloud_lookup_enabled of false with no
        // DataStore value makes forceCloudLookup true, and both stores are then set to true.
        val forcePremiumCloudTags = !premiumCloudTags
        val forceCloudLookup = !legacyCloudLookup
        val forceContactTags = !legacyContactTags
        context.dataStore.edit { dataStorePrefs ->
            if (forcePremiumCloudTags) {
                dataStorePrefs[Keys.CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED] = true
            }
            if (forceCloudLookup) {
                dataStorePrefs[Keys.SHOW_CLOUD_LOOKUP_ENABLED] = true
            }
            if (forceContactTags) {
                dataStorePrefs[Keys.SHOW_CONTACT_TAGS_ENABLED] = true
            }
            // All three flags are written in the same edit, so every later call takes the early
            // return even when nothing was forced.
            dataStorePrefs[Keys.CLOUD_TAGS_DEFAULT_ON_MIGRATED_V1] = true
            dataStorePrefs[Keys.CLOUD_LOOKUP_DEFAULT_ON_MIGRATED_V1] = true
            dataStorePrefs[Keys.CONTACT_TAGS_DEFAULT_ON_MIGRATED_V1] = true
        }
        // Runs after the DataStore edit and, with commit set to false, does not wait for the disk
        // write.
        sharedPrefs.edit(commit = false) {
            if (forcePremiumCloudTags) {
                putBoolean("cloud_tags_favorites_premium_enabled", true)
            }
            if (forceCloudLookup) {
                putBoolean("show_cloud_lookup_enabled", true)
            }
            if (forceContactTags) {
                putBoolean("show_contact_tags_enabled", true)
            }
        }
    }

    // Personal custom tags are kept in shared preferences and mirrored to DataStore.
    val personalCustomTags: Flow<Set<String>> =
        context.dataStore.data.map { prefs -> prefs[Keys.PERSONAL_CUSTOM_TAGS] ?: emptySet() }

    suspend fun addPersonalCustomTag(tag: String) {
        val trimmed = tag.trim()
        if (trimmed.isBlank()) return
        // The stored set is copied before adding, so the returned instance is not changed in
        // place; re-adding an existing tag leaves both sets as they were but still queues it.
        val currentSet = sharedPrefs.getStringSet("personal_custom_tags_set", emptySet()) ?: emptySet()
        val newSet = currentSet.toMutableSet().apply { add(trimmed) }
        sharedPrefs.edit(commit = false) { putStringSet("personal_custom_tags_set", newSet) }
        // DataStore's set is updated from its own current value, not from the shared-preferences
        // set, so each store only gains this tag.
        context.dataStore.edit { prefs ->
            val dsSet = prefs[Keys.PERSONAL_CUSTOM_TAGS] ?: emptySet()
            prefs[Keys.PERSONAL_CUSTOM_TAGS] = dsSet + trimmed
        }
        rememberLabelListChanged(tag = trimmed, present = true)
    }

    suspend fun updatePersonalCustomTag(oldTag: String, newTag: String) {
        val oldT = oldTag.trim()
        val newT = newTag.trim()
        if (newT.isBlank()) return
        val currentSet = sharedPrefs.getStringSet("personal_custom_tags_set", emptySet()) ?: emptySet()
        // Remove runs before add, so renaming a tag to itself keeps it, while the queue gets that
        // tag as absent and then present.
        val newSet = currentSet.toMutableSet().apply {
            remove(oldT)
            add(newT)
        }
        sharedPrefs.edit(commit = false) { putStringSet("personal_custom_tags_set", newSet) }
        context.dataStore.edit { prefs ->
            val dsSet = prefs[Keys.PERSONAL_CUSTOM_TAGS] ?: emptySet()
            prefs[Keys.PERSONAL_CUSTOM_TAGS] = (dsSet - oldT) + newT
        }
        rememberLabelListChanged(tag = oldT, present = false)
        rememberLabelListChanged(tag = newT, present = true)
    }

    suspend fun deletePersonalCustomTag(tag: String) {
        val trimmed = tag.trim()
        // With no blank check, a blank or unknown tag changes neither set but is still queued as
        // absent.
        val currentSet = sharedPrefs.getStringSet("personal_custom_tags_set", emptySet()) ?: emptySet()
        val newSet = currentSet.toMutableSet().apply { remove(trimmed) }
        sharedPrefs.edit(commit = false) { putStringSet("personal_custom_tags_set", newSet) }
        context.dataStore.edit { prefs ->
            val dsSet = prefs[Keys.PERSONAL_CUSTOM_TAGS] ?: emptySet()
            prefs[Keys.PERSONAL_CUSTOM_TAGS] = dsSet - trimmed
        }
        rememberLabelListChanged(tag = trimmed, present = false)
    }

    suspend fun clearAllPersonalCustomTags() {
        // Both stores are emptied, but no per-tag change is queued for sync.
        sharedPrefs.edit(commit = false) { remove("personal_custom_tags_set") }
        context.dataStore.edit { prefs ->
            prefs[Keys.PERSONAL_CUSTOM_TAGS] = emptySet()
        }
    }
    
    /**
     * Alias of personalCustomTags; the four methods below forward unchanged to their personal
     * counterparts.
     */
    val customTags: Flow<Set<String>> = personalCustomTags

    suspend fun addCustomTag(tag: String) = addPersonalCustomTag(tag)

    suspend fun updateCustomTag(oldTag: String, newTag: String) = updatePersonalCustomTag(oldTag, newTag)

    suspend fun deleteCustomTag(tag: String) = deletePersonalCustomTag(tag)

    suspend fun clearAllCustomTags() = clearAllPersonalCustomTags()

}
