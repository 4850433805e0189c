/*
 * Stores a synced gallery list in user preferences as JSON, in the same format the add path saves.
 */
package com.example.ui.screens

import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository

suspend fun saveSyncedGalleryJson(
    userPrefs: UserPreferencesRepository,
    synced: List<HostingerSyncService.GalleryPhotoItem>
) {
    userPrefs.setUserProfileGalleryJson(HostingerSyncService.GalleryPhotoItem.listToJson(synced))
}
