/*
 * Shows status media as clickable cards. StatusMediaThumbnail draws a cached video frame when one
 * is available and otherwise lets Coil load the media uri. StatusMediaCard builds the Card frame,
 * and whether the Tron theme style is active decides its clipping, container color and border. The
 * long-click, action, selection and accent values are passed unchanged to statusMediaCardContent.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.WhatsAppStatusManager

@Composable
private fun StatusMediaThumbnail(
    media: WhatsAppStatusManager.StatusMedia,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    val context = LocalContext.current
    // Keyed on id and fileSize, so a different item or a changed file resets the bitmap to null
    // instead of briefly showing the previous item's frame.
    var videoBitmap by remember(media.id, media.fileSize) { mutableStateOf<Bitmap?>(null) }

    // Videos show a cached frame once loaded; until then (and for images) Coil loads the uri.
    if (media.isVideo()) {
        // Reruns on the same keys as the state. If getVideoThumbnail yields null, the bitmap stays
        // null and the uri fallback below is used.
        LaunchedEffect(media.id, media.fileSize) {
            videoBitmap = WhatsAppStatusManager.VideoThumbnailCache.getVideoThumbnail(context, media)
        }
        videoBitmap?.let { bmp ->
            androidx.compose.foundation.Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = media.fileName,
                modifier = modifier,
                contentScale = contentScale
            )
            // Leaves the composable once the frame is drawn, so AsyncImage is not composed on top
            // of it.
            return
        }
    }

    AsyncImage(
        model = media.uri,
        contentDescription = media.fileName,
        modifier = modifier,
        contentScale = contentScale
    )
}

@Composable
private fun StatusMediaCard(
    media: WhatsAppStatusManager.StatusMedia,
    isSelected: Boolean,
    accentColor: Color,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onAction: () -> Unit
) {
    val isTron = WhoCallerThemeStyle.isTron()
    val cardShape = RoundedCornerShape(14.dp)

    // In Tron mode the container is transparent and the border is null, leaving tronRadiantPlate
    // to draw the card's look. Otherwise the clip comes before clickable, so the ripple stays
    // inside the 14dp corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isTron) Modifier.tronRadiantPlate(12.dp)
                else Modifier.clip(cardShape)
            )
            .clickable { onClick() },
        shape = cardShape,
        colors = CardDefaults.cardColors(
            containerColor = if (isTron) androidx.compose.ui.graphics.Color.Transparent
            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
        ),
        border = if (isTron) {
            null
        } else BorderStroke(
            width = 0.6.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)
        )
    ) {
        // Only the plain click is attached to the Card; onLongClick and onAction take effect only
        // if the content wires them.
        statusMediaCardContent(
            isTron = isTron,
            media = media,
            onAction = onAction,
            onLongClick = onLongClick,
            isSelected = isSelected,
            accentColor = accentColor
        )
    }
}
