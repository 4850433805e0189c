/*
 * Removes a gallery photo: stores the caller's updated list locally, asks the sync service to
 * delete it by id and handle, then reports the outcome.
 */
package com.example.ui.screens

import com.example.ui.components.TronConsoleNotifier
import android.content.Context
import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveGalleryAndDeletePhoto(
    userPrefs: UserPreferencesRepository,
    updated: List<HostingerSyncService.GalleryPhotoItem>,
    targetId: Int,
    activeCleanHandle: String,
    context: Context
) {
    // The local JSON is saved before the server call, so it holds the removal whatever the delete
    // returns.
    userPrefs.setUserProfileGalleryJson(HostingerSyncService.GalleryPhotoItem.listToJson(updated))
    val deletedFlag = HostingerSyncService.deleteGalleryPhoto(targetId, activeCleanHandle)
    withContext(Dispatchers.Main) {
        notifyGalleryPhotoDeleted(
            successFlag = deletedFlag,
            context = context
        )
    }
}

/** Tells whether the photo also left the cloud gallery; it is gone from this phone either way. */
private fun notifyGalleryPhotoDeleted(successFlag: Result<Boolean>, context: Context) {
    TronConsoleNotifier.notify(
        context,
        if (successFlag.getOrNull() == true) "Photo removed from your gallery."
        else "Photo removed on this phone. The cloud copy could not be removed just now."
    )
}
