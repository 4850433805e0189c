/*
 * Draws the content of one status media tile as a ColumnScope extension, so it is placed inside a
 * card's Column. The square thumbnail comes from StatusMediaThumbnail, a play badge is layered on
 * top for videos, and a gradient bar with the file size and two round buttons overlays the bottom
 * edge. Nothing is remembered here: isSaved and isSelected only change the inset, clipping and
 * colors, and onSave and onClose are passed straight to the buttons. The caller therefore owns the
 * saved and selected state and must recompose with new flags after a callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronIcon
import com.example.ui.theme.TronDeepSpace
import com.example.ui.theme.TronGold
import com.example.util.WhatsAppStatusManager

// Card content of a status media item: thumbnail, video badge and a bottom bar
// with the file size and the close / save actions.
@Composable
private fun ColumnScope.StatusMediaCardContent(
    media: WhatsAppStatusManager.StatusMedia,
    isSaved: Boolean,
    isSelected: Boolean,
    saverTint: Color,
    onSave: () -> Unit,
    onClose: () -> Unit
) {
    // Box draws its children in call order, so the thumbnail is painted first, the video badge
    // over it, and the bottom bar last, on top of both; moving the bar earlier would hide it under
    // the image.
    Box(modifier = Modifier.fillMaxWidth()) {
        // Selected items get an inset thumbnail with cut corners
        if (isSelected) {
            // Both branches keep full width with aspectRatio(1f), so the tile stays square; the
            // 5.dp padding only makes the square smaller, e.g. a 120.dp wide card shows a 110 by
            // 110.dp image with a 5.dp rim around it.
            Box(
                modifier = Modifier
                    .padding(5.dp)
            ) {
                StatusMediaThumbnail(
                    media = media,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(TronCutShape(9.dp)),
                    scale = ContentScale.Crop
                )
            }
        }
        else {
            StatusMediaThumbnail(
                media = media,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                scale = ContentScale.Crop
            )
        }

        // Video Indicator Center Overlay
        if (media.isVideo) {
            // The badge is centered in the outer Box, which takes its size from the thumbnail; a
            // 38.dp circle around a 22.dp icon leaves 8.dp on each side.
            Surface(
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.65f),
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(38.dp)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    TronIcon(
                        icon = Icons.Default.PlayArrow,
                        contentDescription = "Play Video",
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
        }

        // Bottom gradient bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .then(if (isSelected) Modifier.padding(horizontal = 5.dp) else Modifier)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.82f))
                    )
                )
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            // In the bar's modifier chain, the selected 5.dp padding comes before background, so
            // the gradient is narrowed to match the inset thumbnail, while the later padding only
            // insets this Row; SpaceBetween pushes the size text left and the buttons right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // formattedSize is shown exactly as StatusMedia provides it, with no formatting
                // here.
                Text(
                    text = media.formattedSize,
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium
                )

                // Top alignment has no visible effect because both buttons share the fixed 28.dp
                // size.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Close button
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.5f))
                    ) {
                        // The 14.dp icon is centered by IconButton, half the 28.dp circle.
                        TronIcon(
                            icon = Icons.Default.Close,
                            contentDescription = "Exclude/Close",
                            modifier = Modifier.size(14.dp)
                        )
                    }

                    // Save button, tinted by saved / selected state
                    IconButton(
                        onClick = onSave,
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(
                                if (isSaved) Color(0xFF10B981) else if (isSelected) TronGold else saverTint
                            )
                    ) {
                        // The saved flag takes priority in both the background and the tint: saved
                        // gives the fixed saved color with a white icon even when selected;
                        // selected but not saved gives TronGold with a TronDeepSpace icon; neither
                        // gives saverTint with a white icon.
                        TronIcon(
                            icon = Icons.Default.Download,
                            contentDescription = "Save",
                            modifier = Modifier.size(14.dp),
                            tint = if (isSelected && !isSaved) TronDeepSpace else Color.White
                        )
                    }
                }
            }
        }
    }
}
