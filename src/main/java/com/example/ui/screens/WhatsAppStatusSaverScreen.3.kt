/*
 * Renders the body of the status saver screen. All of its state comes in as MutableState holders
 * owned by the caller, and it writes back into them. The body shows exactly one of four states,
 * checked in this order: a loading spinner, a folder-access card, an empty-result panel, or a
 * two-column thumbnail grid. The refresh button passes those same holders to checkAndLoadStatuses,
 * so the loading flag, access flag and results change here and the screen recomposes. The filter
 * chips only write filterState. The grid draws the `statuses` parameter, while statusesState is
 * read only to decide whether the access card appears.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.keepClearOfSystemBars
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.ResponsiveUtils
import com.example.ui.theme.fluid
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.util.WhatsAppStatusManager
import kotlinx.coroutines.CoroutineScope

// Screen body: header, filter chips and the loading / folder access / empty / grid states.
@Composable
private fun WhatsAppStatusSaverContent(
    isTron: Boolean,
    statuses: List<WhatsAppStatusManager.StatusMedia>,
    labelColor: Color,
    context: Context,
    scope: CoroutineScope,
    onBack: () -> Unit,
    businessState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    folderAccessState: MutableState<Boolean>,
    statusesState: MutableState<List<WhatsAppStatusManager.StatusMedia>>,
    uiAccent: Color,
    filterState: MutableState<String>,
    launcher: ManagedActivityResultLauncher<Uri?, Uri?>,
    previewState: MutableState<WhatsAppStatusManager.StatusMedia?>,
    showPreviewState: MutableState<Boolean>
) {
    // The outer column fills the screen. Each body branch below uses weight(1f), so it takes
    // whatever height is left after the header, the filter surface and the chips.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .keepClearOfSystemBars()
            .padding(horizontal = ResponsiveUtils.screenHorizontalPadding, vertical = 8.dp)
    ) {
        // ── Header ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back button only invokes the caller's onBack. This screen does no navigation
                // itself.
                IconButton(onClick = onBack, modifier = Modifier.size(38.dp)) { BackArrowIcon() }
                Spacer(Modifier.width(6.dp))
                // The title column takes the leftover width of the inner row, next to the fixed
                // 38dp back button and 6dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    // Both title variants use the same titleLarge copy at fluid 19sp ExtraBold.
                    // Switching between Tron and plain mode changes only colour and glow, not
                    // size.
                    if (isTron) TronNeonText(
                        "Status Saver",
                        color = tronGold,
                        glow = tronGoldBright,
                        style = MaterialTheme.typography.titleLarge.copy(fontSize = fluid(19.sp), fontWeight = FontWeight.ExtraBold),
                        glowRadius = 12.dp
                    ) else Text(
                        text = "Status Saver",
                        style = MaterialTheme.typography.titleLarge.copy(fontSize = fluid(19.sp), fontWeight = FontWeight.ExtraBold),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The subtitle reads businessState directly. Toggling business mode through
                    // the filter surface relabels it on the next recomposition, without a reload.
                    Text(
                        text = if (businessState.value) "WhatsApp Business Statuses" else "WhatsApp Statuses",
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = fluid(12.sp)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Refresh button
            IconButton(onClick = { checkAndLoadStatuses(scope, loadingState, context, businessState, folderAccessState, statusesState) }, modifier = Modifier.size(36.dp)) {
                // Tapping refresh runs checkAndLoadStatuses with the scope and the four state
                // holders. Its effects reach this screen only through those holders, for example
                // loadingState turning on shows the spinner branch.
                TronIcon(Icons.Default.Refresh, "Refresh", tint = uiAccent)
            }
        }

        Spacer(Modifier.height(10.dp))

        // In Tron mode the surface is transparent and has no border, because tronRadiantPlate
        // supplies the background. Otherwise the surface is a 45% surfaceVariant fill with a thin
        // outlineVariant stroke. Both use the same 14dp corner radius.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isTron) Modifier.tronRadiantPlate(cornerRadius = 14.dp) else Modifier),
            shape = RoundedCornerShape(14.dp),
            color = if (isTron) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
            border = if (isTron) null else BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
        ) {
            // filterSurfaceContent receives the same businessState holder that the subtitle, the
            // empty-state icon and the folder helpers read. A change made there is seen everywhere
            // at once.
            filterSurfaceContent(isTron, businessState)
        }

        Spacer(Modifier.height(10.dp))

        // ── Filter tabs ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each Triple holds three things: the key stored in filterState, the visible label,
            // and an optional icon. "ALL" has a null icon, so its chip shows text only. A chip is
            // selected when filterState equals its key exactly, so at most one chip is
            // highlighted.
            listOf(
                Triple("ALL", "All", null),
                Triple("IMAGES", "Photos", Icons.Default.Image),
                Triple("VIDEOS", "Videos", Icons.Default.Videocam)
            ).forEach { (key, label, icon) ->
                val isSelected = filterState.value == key
                // The clip comes before clickable, so the touch ripple is cut to the pill shape
                // instead of spreading into a rectangle.
                Surface(
                    modifier = Modifier
                        .clip(AppShape.pill)
                        .clickable { filterState.value = key },
                    shape = AppShape.pill,
                    color = if (isSelected) uiAccent.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                    border = if (isSelected) BorderStroke(1.dp, uiAccent) else BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                ) {
                    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The icon and its 4dp spacer are added only when an icon exists. This
                        // keeps the text-only "All" chip from getting a leading gap.
                        if (icon != null) {
                            TronIcon(
                                icon,
                                null,
                                modifier = Modifier.size(14.dp),
                                tint = if (isSelected) uiAccent else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(Modifier.width(4.dp))
                        }
                        // A selected chip shows bold text in the accent colour. An unselected chip
                        // shows medium weight in onSurfaceVariant, matching the icon tint above.
                        Text(
                            text = label,
                            fontSize = fluid(11.5.sp),
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                            color = if (isSelected) uiAccent else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── Main Body Contents ──
        if (loadingState.value) {
            // Loading takes priority over every other state. While loadingState is true, neither
            // the access card nor the grid is shown, even if `statuses` already holds items from
            // an earlier load.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // Tron mode wraps the spinner and a glowing message in a radiant plate. Plain mode
                // shows only a 32dp spinner tinted with labelColor.
                if (isTron) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp)
                            .tronRadiantPlate(cornerRadius = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.padding(vertical = 28.dp)
                        ) {
                            CircularProgressIndicator(color = tronGold, modifier = Modifier.size(32.dp))
                            Spacer(Modifier.height(12.dp))
                            TronNeonText(
                                "Looking for your statuses",
                                color = tronGold,
                                glow = tronGoldBright,
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                                glowRadius = 9.dp
                            )
                        }
                    }
                } else {
                    CircularProgressIndicator(color = labelColor, modifier = Modifier.size(32.dp))
                }
            }
        } else if (!folderAccessState.value && statusesState.value.isEmpty()) {
            // Folder access request card
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // This card appears only when folder access is false and statusesState is empty.
                // If earlier results are still in statusesState, the screen falls through to the
                // empty panel or the grid even without access.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp)
                        .then(if (isTron) Modifier.tronRadiantPlate(cornerRadius = 16.dp) else Modifier),
                    shape = AppShape.cut(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isTron) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    ),
                    border = if (isTron) null else BorderStroke(1.dp, labelColor.copy(alpha = 0.35f))
                ) {
                    // emptyStateCard gets the launcher, so it can start the folder picker.
                    // Whatever the picker returns is handled wherever the launcher was registered,
                    // not in this composable.
                    emptyStateCard(uiAccent, isTron, launcher, labelColor, businessState)
                }
            }
        } else if (statuses.isEmpty()) {
            // Empty directory
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // verticalScroll lets the icon, message and button scroll on short screens instead
                // of being cut off inside the weighted box. Padding is applied before
                // tronRadiantPlate, so in Tron mode the plate is drawn inside the 20dp inset.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp)
                        .then(if (isTron) Modifier.tronRadiantPlate(cornerRadius = 16.dp) else Modifier),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Surface(
                        modifier = Modifier.size(64.dp),
                        shape = CircleShape,
                        color = uiAccent.copy(alpha = 0.12f)
                    ) {
                        // emptyStateIcon chooses its glyph from isTron, labelColor and
                        // businessState. The 64dp circle behind it is always a 12% tint of the
                        // accent colour.
                        emptyStateIcon(isTron, labelColor, businessState)
                    }

                    Spacer(Modifier.height(14.dp))

                    // The Tron title fills the width and centres its text through its style. The
                    // plain Text relies on the column's horizontal centring instead.
                    if (isTron) TronNeonText(
                        "No Statuses Found",
                        modifier = Modifier.fillMaxWidth(),
                        color = tronGold,
                        glow = tronGoldBright,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = fluid(15.sp),
                            fontWeight = FontWeight.Bold,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        ),
                        glowRadius = 10.dp
                    ) else Text(
                        "No Statuses Found",
                        fontSize = fluid(15.sp),
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )

                    Spacer(Modifier.height(6.dp))
                    
                    // This text is centred explicitly because it wraps across several lines.
                    // Column alignment alone would centre the block but not each line.
                    Text(
                        "Open WhatsApp / WhatsApp Business and view your contacts' statuses. They will automatically appear here for 1-tap download.",
                        fontSize = fluid(12.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )

                    Spacer(Modifier.height(16.dp))
                    
                    // This button calls openFolder with the launcher and businessState. It lets
                    // the user pick a folder again even when access was already granted, for
                    // example when the chosen folder holds no statuses.
                    Button(
                        onClick = { openFolder(launcher, businessState) },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isTron) tronGold.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceVariant
                        )
                    ) {
                        TronIcon(Icons.Default.FolderOpen, null, modifier = Modifier.size(16.dp), tint = if (isTron) tronGold else MaterialTheme.colorScheme.onSurface)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "Change / Re-select Folder",
                            fontSize = 12.sp,
                            color = if (isTron) tronGold else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
        } else {
            // Grid layout container
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // Items are keyed by id, so tiles keep their identity and scroll position across
                // reloads and filter changes. Ids must be unique within `statuses`, because
                // duplicate keys make LazyVerticalGrid fail.
                items(statuses, key = { it.id }) { s ->
                    val uri = s.uri
                    val mimeType = s.mimeType
                    // The video check looks only at the MIME prefix. "video/mp4" counts as a
                    // video, while "image/jpeg" or any other type, including an empty one, is
                    // labelled as a photo.
                    val isVideo = mimeType.startsWith("video/")
                    // Opens the tapped status in the preview
                    val openPreview = {
                        previewState.value = s
                        showPreviewState.value = true
                    }
                    
                    // Tapping the tile sets previewState before showPreviewState, so whatever
                    // observes the flag already finds the chosen item when it turns true.
                    // aspectRatio 0.75 makes each tile 3:4, and its height follows the width of
                    // the two fixed columns.
                    Surface(
                        modifier = Modifier
                            .aspectRatio(0.75f)
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, labelColor.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                            .clickable { openPreview() },
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                    ) {
                        // The tile stacks three layers in this order: the full-bleed thumbnail,
                        // the bottom caption and the top-end badge. The later layers draw on top.
                        Box(modifier = Modifier.fillMaxSize()) {
                            // The request is sized to 200x280 pixels, close to the tile's 3:4
                            // shape, so the image is decoded small. ContentScale.Crop then fills
                            // the tile. Memory and disk caching are on and crossfade is off, so
                            // tiles scrolled back into view reappear from cache without animating
                            // in.
                            AsyncImage(
                                model = coil.request.ImageRequest.Builder(context)
                                    .data(uri)
                                    .crossfade(false)
                                    .allowHardware(true)
                                    .memoryCachePolicy(coil.request.CachePolicy.ENABLED)
                                    .diskCachePolicy(coil.request.CachePolicy.ENABLED)
                                    .size(200, 280)
                                    .build(),
                                contentDescription = s.name,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )

                            // Caption over a bottom gradient
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .background(
                                        Brush.verticalGradient(
                                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))
                                        )
                                    )
                                    .padding(6.dp)
                            ) {
                                // The caption uses the same isVideo flag as the badge icon. Any
                                // non-"video/" type therefore shows the Image icon and the word
                                // "Photo". maxLines and ellipsis keep it on one line at fluid 9sp.
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(
                                        if (isVideo) Icons.Default.Videocam else Icons.Default.Image,
                                        null,
                                        tint = Color.White,
                                        modifier = Modifier.size(11.dp)
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    Text(
                                        text = if (isVideo) "Video" else "Photo",
                                        fontSize = fluid(9.sp),
                                        color = Color.White,
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 1,
                                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                                    )
                                }
                            }

                            // Quick save badge
                            val saveBgColor = Color.Black.copy(alpha = 0.55f)
                            // The download badge runs the same openPreview as tapping the whole
                            // tile. Pressing it sets previewState and showPreviewState just as the
                            // tile does. The 55% black circle keeps the white icon visible over
                            // light thumbnails.
                            Surface(
                                modifier = Modifier
                                    .padding(6.dp)
                                    .align(Alignment.TopEnd)
                                    .clip(CircleShape)
                                    .clickable { openPreview() },
                                shape = CircleShape,
                                color = saveBgColor
                            ) {
                                // The 4dp inner padding around the 14dp icon gives a 22dp circle.
                                // Its content description is read by accessibility services, while
                                // the caption icon above has none.
                                Icon(
                                    Icons.Default.Download,
                                    "Direct Save",
                                    tint = Color.White,
                                    modifier = Modifier.padding(4.dp).size(14.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

}
