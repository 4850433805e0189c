/*
 * Runs three independent one-time migrations, each switching on one cloud or contact feature and
 * recording its own done flag.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

// Each one-time migration turns its feature on if it was off, then marks itself as done.
internal fun MutablePreferences.repairCloudIdentityDefaults(
    cloudTagsOff: Boolean,
    cloudLookupOff: Boolean,
    contactTagsOff: Boolean,
) {
    // A marker that is absent or false both count as not yet run.
    if (this[Keys.CLOUD_TAGS_DEFAULT_ON_MIGRATED_V1] != true) {
        if (cloudTagsOff) {
            this[Keys.CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED] = true
        }
        // The marker is set whatever the flag was, so later calls never turn a feature back on
        // after the user switches it off. For example, if tags are already on, only the marker
        // changes.
        this[Keys.CLOUD_TAGS_DEFAULT_ON_MIGRATED_V1] = true
    }
    if (this[Keys.CLOUD_LOOKUP_DEFAULT_ON_MIGRATED_V1] != true) {
        if (cloudLookupOff) {
            this[Keys.SHOW_CLOUD_LOOKUP_ENABLED] = true
        }
        this[Keys.CLOUD_LOOKUP_DEFAULT_ON_MIGRATED_V1] = true
    }
    if (this[Keys.CONTACT_TAGS_DEFAULT_ON_MIGRATED_V1] != true) {
        if (contactTagsOff) {
            this[Keys.SHOW_CONTACT_TAGS_ENABLED] = true
        }
        this[Keys.CONTACT_TAGS_DEFAULT_ON_MIGRATED_V1] = true
    }
}
