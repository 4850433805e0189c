/*
 * Deletes each given tag's row and removes its name from the matching custom-tag preference list.
 * An empty list does nothing.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ContactTagEntity
import com.example.data.model.TagType
import com.example.data.repository.UserPreferencesRepository

internal suspend fun deleteOfflineCustomTags(
    activeTags: List<ContactTagEntity>,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository,
) {
    val iterator = activeTags.iterator()
    while (iterator.hasNext()) {
        val tag: ContactTagEntity = iterator.next()
        db.contactTagDao().deleteTag(tag = tag)
        val name: String = tag.name
        // Any type other than BUSINESS is removed from the personal list.
        if (tag.type != TagType.BUSINESS) {
            userPrefs.deletePersonalCustomTag(tag = name)
        } else {
            userPrefs.deleteBusinessCustomTag(tag = name)
        }
    }
}
