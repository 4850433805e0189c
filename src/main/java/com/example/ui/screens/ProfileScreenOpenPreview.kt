/*
 * Click handler that stores its gallery photo in activeGalleryPreview, replacing any earlier one,
 * so composables reading that state recompose.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.api.HostingerSyncService

internal class ProfileScreenOpenPreview(
    private val photoItem: HostingerSyncService.GalleryPhotoItem,
    private val activeGalleryPreview: MutableState<HostingerSyncService.GalleryPhotoItem?>
) : () -> Unit {
    override fun invoke() {
        activeGalleryPreview.value = photoItem
    }
}
