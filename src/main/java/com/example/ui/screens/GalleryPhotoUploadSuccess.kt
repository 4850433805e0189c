/*
 * Swaps the gallery entry holding a temporary id for the uploaded photo, saves the new list in the
 * background, and shows a success notice.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun galleryPhotoUploadSuccess(
    coroutineScope: CoroutineScope,
    context: Context,
    galleryPhotos: MutableState<List<HostingerSyncService.GalleryPhotoItem>>,
    tempId: Int,
    photo: HostingerSyncService.GalleryPhotoItem,
    userPrefs: UserPreferencesRepository
) {
    // Replace the temporary placeholder entry with the uploaded photo
    val updated = galleryPhotos.value.map { if (it.id == tempId) photo else it }
    // If no entry has tempId, the list is published unchanged. Every entry that matches is
    // replaced.
    galleryPhotos.value = updated
    // The save runs on the IO dispatcher in its own coroutine, so the notice below does not wait
    // for it.
    coroutineScope.launch(Dispatchers.IO) {
        userPrefs.setUserProfileGalleryJson(HostingerSyncService.GalleryPhotoItem.listToJson(updated))
    }
    TronConsoleNotifier.notify(context, "✅ Gallery photo uploaded & live!")
}
