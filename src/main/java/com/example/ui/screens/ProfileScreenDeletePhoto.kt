/*
 * Click handler that stores its gallery photo in galleryPhotoToDelete, replacing any earlier one.
 * This call removes nothing by itself.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.api.HostingerSyncService

internal class ProfileScreenDeletePhoto(
    private val photoItem: HostingerSyncService.GalleryPhotoItem,
    private val galleryPhotoToDelete: MutableState<HostingerSyncService.GalleryPhotoItem?>
) : () -> Unit {
    override fun invoke() {
        galleryPhotoToDelete.value = photoItem
    }
}
