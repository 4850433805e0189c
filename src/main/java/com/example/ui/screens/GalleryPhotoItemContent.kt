/*
 * Renders one photo tile of a lazy gallery list from the item at the given index. Tapping the tile
 * writes that item into activeGalleryPreview, and tapping the corner button writes it into
 * galleryPhotoToDelete. Both states belong to the caller, so this class only sets them, and
 * whatever observes them decides how to preview or delete. One instance holds the list and styling
 * and is invoked once per index from a lazy list item callback. tronMode switches the delete plate
 * between black with cyan and surface with error colours.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.example.data.api.HostingerSyncService
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronCyan

/** One cell of the profile gallery list: the photo opens a preview, the corner button asks to delete it. */
class GalleryPhotoItemContent(
    private val items: List<HostingerSyncService.GalleryPhotoItem>,
    private val activeGalleryPreview: MutableState<HostingerSyncService.GalleryPhotoItem?>,
    private val galleryPhotoToDelete: MutableState<HostingerSyncService.GalleryPhotoItem?>,
    private val profilePlateShape: Shape,
    private val tronMode: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            // index must be in 0 until items.size, so the caller must size its list from this same
            // items list, or this throws IndexOutOfBoundsException.
            val item = items[index]
            // The tile is clipped to 12dp corners before the background and clickable are applied,
            // so both the fill and the click ripple follow the rounded shape. surfaceVariant shows
            // wherever the image has not drawn.
            Box(
                modifier = Modifier
                    .size(110.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(onClick = { activeGalleryPreview.value = item }),
            ) {
                    // Crop scales the photo to cover the whole square and trims the overflow, so
                    // every tile keeps the same 110dp size whatever the photo's aspect ratio.
                    AsyncImage(
                        model = item.photoUrl,
                        contentDescription = "Gallery photo",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Declared after the image so it draws on top, inset 2dp from the top-end
                    // corner. Its touchMin size sets the touch target, while the visible plate
                    // inside uses tapMin. The button's own click takes the tap, so deleting does
                    // not also open the preview.
                    IconButton(
                        onClick = { galleryPhotoToDelete.value = item },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(2.dp)
                            .size(AppTokens.Layout.touchMin),
                    ) {
                                // The Surface has a transparent color and a null border, so the
                                // visible fill and outline come only from the background and
                                // border modifiers, which follow tronMode. Clipping first keeps
                                // the fill inside profilePlateShape.
                                Surface(
                                    modifier = Modifier
                                        .clip(profilePlateShape)
                                        .background(
                                            if (tronMode) Color.Black.copy(alpha = 0.85f)
                                            else MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
                                        )
                                        .border(
                                            width = 1.25.dp,
                                            color = if (tronMode) TronCyan else MaterialTheme.colorScheme.error,
                                            shape = profilePlateShape
                                        )
                                        .size(AppTokens.Layout.touchMin),
                                    shape = profilePlateShape,
                                    color = Color.Transparent,
                                    contentColor = MaterialTheme.colorScheme.contentColorFor(Color.Transparent),
                                    tonalElevation = AppTokens.Layout.cardElevationLevel0,
                                    shadowElevation = AppTokens.Layout.cardElevationLevel0,
                                    border = null,
                                ) {
                                    // The tint uses the same tronMode choice as the border, so the
                                    // icon and the outline always match.
                                    Icon(
                                        imageVector = Icons.Default.Delete,
                                        contentDescription = "Delete Media",
                                        modifier = Modifier.size(14.dp),
                                        tint = if (tronMode) TronCyan else MaterialTheme.colorScheme.error,
                                    )
                                }
                    }
                }
        }
}
