/*
 * Appends a gallery photo to the screen state, saves the new list as JSON on the IO dispatcher,
 * and shows a console notice.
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

suspend fun CoroutineScope.addGalleryPhoto(
    localItem: HostingerSyncService.GalleryPhotoItem,
    context: Context,
    galleryPhotos: MutableState<List<HostingerSyncService.GalleryPhotoItem>>,
    userPrefs: UserPreferencesRepository
) {
    // The first four items are kept, so when four already exist the new item is dropped:
    // [a,b,c,d]+e stays [a,b,c,d].
    val newList = (galleryPhotos.value + localItem).take(4)
    galleryPhotos.value = newList
    
    // Save to persistent storage
    launch(Dispatchers.IO) {
        // Writes the captured newList, so later state changes do not alter what is saved.
        userPrefs.setUserProfileGalleryJson(HostingerSyncService.GalleryPhotoItem.listToJson(newList))
    }

    // Shown without waiting for the save, because launch returns at once.
    TronConsoleNotifier.notify(context, "Compressing HD photo & syncing to gallery...")
}
