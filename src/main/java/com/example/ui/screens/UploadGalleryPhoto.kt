/*
 * Uploads a picked gallery image optimistically. The image is compressed, and a temporary item
 * pointing at a local copy is added to the list on the main thread. The bytes are then sent
 * through HostingerSyncService. On success the temporary item is replaced with the server
 * response, matched by its negative id. On failure or an exception, a message is shown instead,
 * and finally clears the uploading flag on every exit.
 */
package com.example.ui.screens

import com.example.ui.components.TronConsoleNotifier
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import com.example.util.ProfilePhotoHelper
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadGalleryPhoto(
    context: Context,
    uri: Uri,
    effectivePhone: String?,
    isUploadingGalleryPhoto: MutableState<Boolean>,
    handleInput: MutableState<String>,
    defaultDerivedHandle: String,
    coroutineScope: CoroutineScope,
    galleryPhotos: MutableState<List<HostingerSyncService.GalleryPhotoItem>>,
    userPrefs: UserPreferencesRepository
) {
    isUploadingGalleryPhoto.value = true
    var pendingTempId: Int? = null
    try {
        val compressed = ProfilePhotoHelper.compressToHyperThumbnail(
            context = context,
            uri = uri,
            maxDimension = 1080,
            quality = 80
        )

        // A null result ends the upload before anything is added to the list, while finally still
        // resets the flag.
        if (compressed == null) {
            withContext(Dispatchers.Main) {
                galleryCompressFailedNotice(context)
            }
            return
        }

        val localFile = ProfilePhotoHelper.saveThumbnailLocally(context, compressed)
        // If the local copy was not saved, the item falls back to the picked uri as its image
        // address.
        val localUri = localFile?.toURI()?.toString() ?: uri.toString()

        // Temporary negative id for the locally shown item until the upload returns.
        val tempId = -(System.currentTimeMillis() % 100000).toInt()
        // The handle is normalised, so "  @Alice " becomes "alice", and a blank result falls back
        // to defaultDerivedHandle.
        val h = handleInput.value.trim().removePrefix("@").lowercase(Locale.ROOT)
        val resolvedHandle = h.ifBlank { defaultDerivedHandle }
        // A clock reading ending in 34567 gives the id -34567, which galleryPhotoUploadSuccess later
        // receives as tempId.
        val optimisticItem = HostingerSyncService.GalleryPhotoItem(
            id = tempId,
            handle = resolvedHandle,
            photoUrl = localUri,
            caption = "",
            createdAt = System.currentTimeMillis()
        )

        // The list is changed on the main thread before the network call starts, so the
        // placeholder exists while the upload runs.
        withContext(Dispatchers.Main) {
            coroutineScope.addGalleryPhoto(
                localItem = optimisticItem,
                context = context,
                galleryPhotos = galleryPhotos,
                userPrefs = userPrefs
            )
        }
        pendingTempId = tempId

        val result = HostingerSyncService.addGalleryPhoto(
            context = context,
            handle = resolvedHandle,
            photoBytes = compressed,
            caption = "",
            phone = effectivePhone.orEmpty()
        )

        if (result.isSuccess) {
            val response = result.getOrNull()
            if (response != null) {
                withContext(Dispatchers.Main) {
                    galleryPhotoUploadSuccess(
                        coroutineScope = coroutineScope,
                        context = context,
                        galleryPhotos = galleryPhotos,
                        tempId = tempId,
                        photo = response,
                        userPrefs = userPrefs
                    )
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                galleryPhotos.value = galleryPhotos.value.filterNot { it.id == tempId }
                TronConsoleNotifier.notify(context, "Upload failed: ${result.exceptionOrNull()?.message}")
            }
        }
    } catch (e: Exception) {
        // Exceptions from compression, saving or the upload all arrive here and are reported on
        // the main thread.
        withContext(Dispatchers.Main) {
            pendingTempId?.let { id -> galleryPhotos.value = galleryPhotos.value.filterNot { it.id == id } }
            galleryUploadErrorNotice(context, e)
        }
    } finally {
        isUploadingGalleryPhoto.value = false
    }
}
