/*
 * Shows the status media found for the current mode, keeping all screen state in remembered
 * MutableState holders that are passed by reference to helper functions so those helpers can write
 * loading, permission and list state back into the screen. Loading runs when the screen enters
 * composition and again whenever the business-mode flag changes. A folder chosen through the
 * system document-tree picker goes to a helper that receives the same holders. The visible list is
 * derived from the loaded list and the selected category tab. A full-screen dialog is shown
 * whenever previewItem is non-null and closes when it is set back to null.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.ui.components.EdgeToEdgeInsets
import com.example.ui.theme.AppShape
import com.example.ui.theme.ResponsiveUtils
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.util.WhatsAppStatusManager
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Brush
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.keepClearOfSystemBars
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.fluid
import com.example.ui.theme.TronGoldBright
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.ui.text.style.TextAlign
import com.example.ui.components.TronNeonButton
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Share
import com.example.ui.components.TronConsoleNotifier
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import com.example.ui.theme.TronDeepSpace
import com.example.ui.components.TronCutShape

/**
 * Main UI of the dedicated WhatsApp Status Saver module.
 */
@Composable
fun WhatsAppStatusSaverScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read once during composition so it can be captured by non-composable
    // callbacks, such as the picker result, click handlers and the helpers.
    val context = LocalContext.current
    // Coroutines started on this scope are tied to this composition and are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()

    // Start a usage session for this feature
    androidx.compose.runtime.DisposableEffect(Unit) {
        // Because the effect is keyed on Unit, metering is started once each time the screen
        // enters composition, not on every recomposition; the dispose block does nothing.
        com.example.util.FeatureUsageTracker.ensureMeteringActive(context, "WHATSAPP_STATUS_SAVER", "Screen Entry")
        onDispose {
        }
    }

    // These holders survive recomposition but reset when the screen leaves composition. They are
    // handed over as MutableState objects rather than plain values, so helpers and child
    // composables can update them directly.
    val isBusinessMode = remember { mutableStateOf(false) }
    val activeCategory = remember { mutableStateOf("ALL") }
    val statusList = remember { mutableStateOf<List<WhatsAppStatusManager.StatusMedia>>(emptyList()) }
    // This starts as true, before the first load check has run.
    val isLoading = remember { mutableStateOf(true) }
    val previewItem = remember { mutableStateOf<WhatsAppStatusManager.StatusMedia?>(null) }
    // savedPaths is passed to both ScreenContent and BottomActions, so both read and write the
    // same set.
    val savedPaths = remember { mutableStateOf<Set<String>>(emptySet()) }
    val hasPermission = remember { mutableStateOf(false) }
    // The name of the folder a pick was read from, written by the picker helper.
    val currentFolder = remember { mutableStateOf("") }

    // Back press is always intercepted so an open preview can be handled before leaving the screen.
    BackHandler(enabled = true) { dismissOrRun(onBack = onBack, selectedMedia = previewItem) }

    // Launcher for SAF directory picker
    val observeFolderLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        onFolderPicked(
            context = context,
            scope = scope,
            isBusinessMode = isBusinessMode,
            currentFolder = currentFolder,
            hasPermission = hasPermission,
            statusList = statusList,
            uri = uri
        )
    }

    // Check folder access and load statuses
    LaunchedEffect(isBusinessMode.value) {
        // The effect is keyed on the mode flag. Toggling it cancels any check still running and
        // starts a fresh one, so only the newest check can keep running.
        checkAndLoadStatuses(
            scope = scope,
            isLoading = isLoading,
            context = context,
            isBusinessMode = isBusinessMode,
            hasPermission = hasPermission,
            statusList = statusList
        )
    }

    // Filter list based on category tab
    val filteredList = remember(statusList.value, activeCategory.value) {
        // This is recomputed only when the list instance or the tab value changes. Any tab other
        // than "IMAGES" or "VIDEOS", including the initial "ALL", returns the full list. For
        // example, 3 images and 2 videos give 3, 2 or 5 items.
        when (activeCategory.value) {
            "IMAGES" -> statusList.value.filter { !it.isVideo }
            "VIDEOS" -> statusList.value.filter { it.isVideo }
            else -> statusList.value
        }
    }

    // Accent colour: purple for WhatsApp Business, brand green otherwise
    val whatsAppGreen = if (isBusinessMode.value) Color(0xFF8B5CF6) else Color(0xFF25D366)
    // In the Tron style the accent becomes TronGold, but whatsAppGreen is still passed on its own
    // to the content and the preview's actions. Those receive the mode colour even under that style.
    val isTron = WhoCallerThemeStyle.isTron()
    val waAccent = if (isTron) TronGold else whatsAppGreen

    Surface(
        modifier = modifier
            .fillMaxSize()
            .testTag("whatsapp_status_saver_screen"),
        color = MaterialTheme.colorScheme.background
    ) {
        // These arguments are positional, so their order must match WhatsAppStatusSaverContent's
        // parameter list. Several of them share the type MutableState, so reordering could swap
        // holders without a compile error.
        WhatsAppStatusSaverContent(isTron, filteredList, whatsAppGreen, context, scope, onBack, isBusinessMode, isLoading, hasPermission, statusList, waAccent, activeCategory, observeFolderLauncher, previewItem)
    }

    // High fidelity preview pop-up
    previewItem.value?.let { media ->
        Dialog(
            onDismissRequest = { previewItem.value = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // With usePlatformDefaultWidth off, this black box can span the whole window width
            // instead of the platform's default dialog width.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                // Main media viewer - tapping it launches the system viewer for real playback controls.
                // Video statuses show a thumbnail with a play badge.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { WhatsAppStatusManager.openStatusInSystemViewer(context, media) },
                    contentAlignment = Alignment.Center
                ) {
                    // Inside the centred Box, later children draw on top. For videos, the circular
                    // play badge sits centred over the thumbnail.
                    if (media.isVideo) {
                        StatusMediaThumbnail(
                            media = media,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                        Surface(
                            modifier = Modifier.size(68.dp),
                            shape = CircleShape,
                            color = Color.Black.copy(alpha = 0.65f)
                        ) {
                            androidx.compose.foundation.layout.Box(contentAlignment = Alignment.Center) {
                                Icon(
                                    imageVector = Icons.Default.PlayArrow,
                                    contentDescription = "Play in system viewer",
                                    tint = Color.White,
                                    modifier = Modifier.size(42.dp)
                                )
                            }
                        }
                    } else {
                        // Images are loaded straight from media.uri. Fit keeps the whole image
                        // visible and letterboxes it on the black background.
                        AsyncImage(
                            model = media.uri,
                            contentDescription = "Status Preview",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    }
                }

                // Header (padded below the cutout/status bar via WindowInsets)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(EdgeToEdgeInsets.content.only(androidx.compose.foundation.layout.WindowInsetsSides.Top))
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This label only reflects isVideo. It is the one place in the header that
                    // tells the media type apart.
                    Surface(
                        shape = AppShape.pill,
                        color = Color.Black.copy(alpha = 0.6f)
                    ) {
                        Text(
                            text = if (media.isVideo) "🎥 Video Status" else "📸 Photo Status",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Setting previewItem to null removes the whole Dialog on the next
                    // recomposition. This is the same path the dialog's own dismiss request takes.
                    IconButton(
                        onClick = { previewItem.value = null },
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.6f))
                    ) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                }

                // Bottom actions panel
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .windowInsetsPadding(EdgeToEdgeInsets.content.only(androidx.compose.foundation.layout.WindowInsetsSides.Bottom)),
                    shape = AppShape.cutCorners(20.dp, 20.dp),
                    color = Color.Black.copy(alpha = 0.85f)
                ) {
                    // The actions receive whatsAppGreen rather than waAccent, and the savedPaths
                    // holder.
                    StatusMediaActions(
                        context = context,
                        media = media,
                        tint = whatsAppGreen,
                        state = savedPaths
                    )
                }
            }
        }
    }
}

/*
 * Helpers for a status-saver screen that read and write Compose MutableState holders: back
 * handling, a background reload of statuses, and handling of a folder chosen in the system picker.
 * Permission checks, status reads and folder processing run on Dispatchers.IO, and their results
 * are written back on the main dispatcher. A picked folder must match the current mode before its
 * read grant is persisted and saved, and only then are statuses fetched.
 */
// Back press: close the open media preview first, otherwise leave the screen
private fun dismissOrRun(onBack: () -> Unit, selectedMedia: MutableState<WhatsAppStatusManager.StatusMedia?>) {
    if (selectedMedia.value != null) {
        selectedMedia.value = null
    } else {
        onBack()
    }
}

private fun checkAndLoadStatuses(
    context: Context,
    scope: CoroutineScope,
    isBusinessMode: MutableState<Boolean>,
    hasPermission: MutableState<Boolean>,
    statusList: MutableState<List<WhatsAppStatusManager.StatusMedia>>,
    isLoading: MutableState<Boolean>
) {
    // Set before the launch so loading shows at once; it is cleared only after both reads below
    // finish.
    isLoading.value = true
    val mode = isBusinessMode.value
    scope.launch(Dispatchers.IO) {
        // Both calls use the mode captured when the load was requested.
        val hasPerm = WhatsAppStatusManager.hasFolderPermission(context, mode)
        val statuses = WhatsAppStatusManager.getStatuses(context, mode)

        // All three states are assigned together on Main, so the UI never shows the new list with
        // a stale permission or loading flag.
        withContext(Dispatchers.Main) {
            if (isBusinessMode.value != mode) return@withContext
            hasPermission.value  = hasPerm
            statusList.value     = statuses
            isLoading.value      = false
        }
    }
}

// ── Folder picker result ──────────────────────────────────────────────────────

@Suppress("LongParameterList")
private fun onFolderPicked(
    uri: Uri?,
    context: Context,
    scope: CoroutineScope,
    isBusinessMode: MutableState<Boolean>,
    hasPermission: MutableState<Boolean>,
    currentFolder: MutableState<String>,
    statusList: MutableState<List<WhatsAppStatusManager.StatusMedia>>
) {
    // A null uri means the picker was cancelled, and no state changes.
    if (uri == null) return

    // Validate: a Business folder URI contains w4b or "whatsapp business"; the standard one must not
    val uriStr     = uri.toString().lowercase(java.util.Locale.ROOT)
    // Lowercasing with Locale.ROOT makes the match ignore case on any device locale. For example,
    // ".../WhatsApp%20Business/..." becomes "whatsapp%20business" and counts as Business.
    val isBusiness = uriStr.contains("w4b") ||
                     uriStr.contains("whatsapp%20business") ||
                     uriStr.contains("whatsapp+business") ||
                     uriStr.contains("whatsapp business")

    // On a mode mismatch the function returns before any permission is taken or URI saved.
    if (!isBusinessMode.value && isBusiness) {
        // User picked Business folder while in standard WA mode — warn them
        com.example.ui.components.TronConsoleNotifier.notify(
            context, "⚠️ Please select the WhatsApp folder (not WhatsApp Business)"
        )
        return
    }
    if (isBusinessMode.value && !isBusiness) {
        // User picked standard WA folder while in Business mode — warn them
        com.example.ui.components.TronConsoleNotifier.notify(
            context, "⚠️ Please select the WhatsApp Business folder"
        )
        return
    }

    val mode = isBusinessMode.value
    scope.launch(Dispatchers.IO) {
        processPickedFolder(uri, context, mode, isBusinessMode, hasPermission, currentFolder, statusList, scope)
    }
}

private fun processPickedFolder(
    uri: Uri,
    context: Context,
    mode: Boolean,
    isBusinessMode: MutableState<Boolean>,
    hasPermission: MutableState<Boolean>,
    currentFolder: MutableState<String>,
    statusList: MutableState<List<WhatsAppStatusManager.StatusMedia>>,
    scope: CoroutineScope
) {
    val persistable = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
    // Only the read grant is persisted, which keeps access to the tree after the app restarts.
    context.contentResolver.takePersistableUriPermission(uri, persistable)
    WhatsAppStatusManager.saveTreeUri(context, mode, uri)
    // This runs after the save, still on the IO coroutine launched by onFolderPicked.
    val statuses = WhatsAppStatusManager.getStatuses(context, mode)

    // The state writes are posted to Main through the caller's scope.
    scope.launch(Dispatchers.Main) {
        if (isBusinessMode.value != mode) return@launch
        hasPermission.value = true
        currentFolder.value = "Status"
        statusList.value    = statuses
    }
}

/*
 * Renders the body of the status saver screen. All of its state comes in as MutableState holders
 * owned by the caller, and it writes back into them. The body shows exactly one of four states,
 * checked in this order: a loading spinner, a folder-access card, an empty-result panel, or a
 * two-column thumbnail grid. The refresh button passes those same holders to checkAndLoadStatuses,
 * so the loading flag, access flag and results change here and the screen recomposes. The filter
 * chips only write filterState. The grid draws the `statuses` parameter, while statusesState is
 * read only to decide whether the access card appears.
 */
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
    previewState: MutableState<WhatsAppStatusManager.StatusMedia?>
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
                IconButton(onClick = onBack, modifier = Modifier.size(38.dp)) { TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                Spacer(Modifier.width(6.dp))
                // The title column takes the leftover width of the inner row, next to the fixed
                // 38dp back button and 6dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    // Both title variants use the same titleLarge copy at fluid 19sp ExtraBold.
                    // Switching between Tron and plain mode changes only colour and glow, not
                    // size.
                    if (isTron) TronNeonText(
                        "Status Saver",
                        color = TronGold,
                        glowColor = TronGoldBright,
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
            IconButton(onClick = { checkAndLoadStatuses(context = context, scope = scope, isBusinessMode = businessState, hasPermission = folderAccessState, statusList = statusesState, isLoading = loadingState) }, modifier = Modifier.size(36.dp)) {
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
                .then(if (isTron) Modifier.tronRadiantPlate(radius = 14.dp) else Modifier),
            shape = RoundedCornerShape(14.dp),
            color = if (isTron) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
            border = if (isTron) null else BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
        ) {
            // The source toggles receive the same businessState holder that the subtitle, the
            // empty-state icon and the folder helpers read. A change made there is seen everywhere
            // at once.
            WhatsAppStatusSaverToggles(isTron, businessState)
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
                            .tronRadiantPlate(radius = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.padding(vertical = 28.dp)
                        ) {
                            CircularProgressIndicator(color = TronGold, modifier = Modifier.size(32.dp))
                            Spacer(Modifier.height(12.dp))
                            TronNeonText(
                                "Looking for your statuses",
                                color = TronGold,
                                glowColor = TronGoldBright,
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
                        .then(if (isTron) Modifier.tronRadiantPlate(radius = 16.dp) else Modifier),
                    shape = AppShape.cut(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isTron) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    ),
                    border = if (isTron) null else BorderStroke(1.dp, labelColor.copy(alpha = 0.35f))
                ) {
                    // CardContent gets the launcher, so it can start the folder picker.
                    // Whatever the picker returns is handled wherever the launcher was registered,
                    // not in this composable.
                    CardContent(launcher, uiAccent, labelColor, isTron, businessState)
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
                        .then(if (isTron) Modifier.tronRadiantPlate(radius = 16.dp) else Modifier),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Surface(
                        modifier = Modifier.size(64.dp),
                        shape = CircleShape,
                        color = uiAccent.copy(alpha = 0.12f)
                    ) {
                        // StatusSaverLeadingIcon chooses its glyph from isTron, labelColor and
                        // businessState. The 64dp circle behind it is always a 12% tint of the
                        // accent colour.
                        StatusSaverLeadingIcon(isTron, labelColor, businessState)
                    }

                    Spacer(Modifier.height(14.dp))

                    // The Tron title fills the width and centres its text through its style. The
                    // plain Text relies on the column's horizontal centring instead.
                    if (isTron) TronNeonText(
                        "No Statuses Found",
                        modifier = Modifier.fillMaxWidth(),
                        color = TronGold,
                        glowColor = TronGoldBright,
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
                    
                    // This button calls FolderPickerAction with the launcher and businessState. It lets
                    // the user pick a folder again even when access was already granted, for
                    // example when the chosen folder holds no statuses.
                    Button(
                        onClick = { FolderPickerAction(launcher, businessState) },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isTron) TronGold.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceVariant
                        )
                    ) {
                        TronIcon(Icons.Default.FolderOpen, null, modifier = Modifier.size(16.dp), tint = if (isTron) TronGold else MaterialTheme.colorScheme.onSurface)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "Change / Re-select Folder",
                            fontSize = 12.sp,
                            color = if (isTron) TronGold else MaterialTheme.colorScheme.onSurface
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
                    val isVideo = s.isVideo
                    // Opens the tapped status in the preview
                    val openPreview = {
                        previewState.value = s
                    }
                    
                    // Tapping the tile sets previewState, which opens the preview dialog.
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
                                contentDescription = s.fileName,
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
                            // tile. Pressing it sets previewState just as the tile does. The 55% black circle keeps the white icon visible over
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

/*
 * Builds the card that asks the user to grant access to the WhatsApp or WhatsApp Business status
 * folder. It renders either with the Tron neon components or with plain Material 3 widgets. Every
 * label and the launch target follow one shared Boolean state, so flipping it rewrites the texts
 * and changes which starting folder the picker receives. The caller owns the activity result
 * launcher, so the returned URI is handled wherever that launcher was registered.
 */
/**
 * Writes the given string straight into the supplied state holder, so every composable reading
 * that state recomposes. Nothing is trimmed or checked, so an empty string is stored as is.
 */
private fun updateFolderName(s: String, state: MutableState<String>) {
    state.value = s
}

// CARD CONTENT (Shared for Neon and Material Modes)
@Composable
private fun ColumnScope.CardContent(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<android.net.Uri?, android.net.Uri?>,
    accent: Color,
    buttonColor: Color,
    useNeon: Boolean,
    isBusinessSelectedState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Lays the card out with a fixed 20dp padding and horizontally centered children, whichever
    // mode is active.
    Column(
        Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The circular badge is a 60dp surface tinted with the accent at 15% alpha, behind a 30dp
        // folder icon drawn in the full accent color.
        Surface(
            modifier = Modifier.size(60.dp),
            shape = CircleShape,
            color = accent.copy(alpha = 0.15f)
        ) {
            Box(contentAlignment = Alignment.Center) {
                TronIcon(Icons.Default.FolderOpen, null, Modifier.size(30.dp), accent)
            }
        }
        
        Spacer(Modifier.height(12.dp))
        
        // Neon mode does not use the accent parameter for the title; it always draws it with the
        // fixed tron gold colors.
        if (useNeon) {
            TronNeonText(
                text = if (isBusinessSelectedState.value) "Grant WhatsApp Business Folder Permission" else "Grant WhatsApp Folder Permission",
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = fluid(15.sp),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                ),
                modifier = Modifier.fillMaxWidth(),
                color = TronGold,
                glowColor = TronGoldBright,
                glowRadius = 10.dp
            )
        } else {
            Text(
                text = if (isBusinessSelectedState.value) "Grant WhatsApp Business Folder Permission" else "Grant WhatsApp Folder Permission",
                fontSize = fluid(15.sp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        
        Spacer(Modifier.height(6.dp))
        // Reading the state's value during composition subscribes this text to it. The app name in
        // the instructions therefore switches as soon as the business selection changes.
        Text(
            text = "Android requires 1-time folder permission to view and auto-save statuses from ${if (isBusinessSelectedState.value) "WhatsApp Business" else "WhatsApp"}.\n\n" +
                   "1. Tap the button below\n" +
                   "2. Tap 'Use this folder'\n" +
                   "3. Tap 'Allow'",
            fontSize = fluid(12.sp),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 16.sp
        )

        Spacer(Modifier.height(16.dp))

        if (useNeon) {
            // The state is read inside the click lambda, so the launch uses the selection at the
            // moment of the tap, not when the card was composed. With business selected, for
            // example, the launcher receives getInitialFolderUri(true).
            TronNeonButton(
                label = if (isBusinessSelectedState.value) "Grant Business Access" else "Grant WhatsApp Access",
                onClick = { launcher.launch(WhatsAppStatusManager.getInitialFolderUri(isBusinessSelectedState.value)) },
                modifier = Modifier.fillMaxWidth(),
                color = TronGold,
                icon = Icons.Default.LockOpen
            )
        } else {
            // Only Material mode uses buttonColor. Its label spells out "WhatsApp Business", while
            // the neon label shortens it to "Business".
            Button(
                onClick = { launcher.launch(WhatsAppStatusManager.getInitialFolderUri(isBusinessSelectedState.value)) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = buttonColor),
                shape = RoundedCornerShape(12.dp)
            ) {
                TronIcon(Icons.Default.LockOpen, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (isBusinessSelectedState.value) "Grant WhatsApp Business Access" else "Grant WhatsApp Access",
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/*
 * Renders the leading icon, the folder-picker launch and the Save and Share buttons of a status
 * list. One Boolean state, read through isBusinessSelected, picks both the icon and the starting
 * folder, so the two stay in step when it changes. A second state holds the file names already
 * saved. A successful save reads that set and replaces it with a larger one. Sharing hands the
 * media straight to WhatsAppStatusManager and changes no state.
 */
// This file shows part of the screen's top-level functions: the leading icon of a status row,
// the folder picker action, and the save and share buttons of a status item.
// Members used here, declared in other parts:
//   fun isBusinessSelected(state: MutableState<Boolean>): Boolean
//   fun savedStatusSet(state: MutableState<Set<String>>): Set<String>
//   fun markStatusSaved(state: MutableState<Set<String>>, set: Set<String>)

@Composable
private fun StatusSaverLeadingIcon(showPulse: Boolean, tint: Color, state: MutableState<Boolean>) {
    Box(contentAlignment = Alignment.Center) {
        // When showPulse is true, the pulse replaces the icon entirely and the business flag is
        // not read at all.
        if (showPulse) {
                com.example.ui.components.TronPulseIndicator(
                    modifier = Modifier.size(30.dp),
                    color = com.example.ui.theme.TronGold,
                )
            } else {
                // The icon comes from the same Boolean state that FolderPickerAction uses. A
                // change to that state swaps the icon and the initial folder together.
                com.example.ui.components.TronIcon(
                    imageVector = if (isBusinessSelected(state)) Icons.Default.BusinessCenter
                                  else Icons.AutoMirrored.Filled.Message,
                    contentDescription = null,
                    tint = tint,
                    modifier = Modifier.size(32.dp),
                )
            }
    }
}

/**
 * Not composable, so it can be called from a click handler; the caller must have registered the
 * launcher already. The URI from getInitialFolderUri is only the launch input, and the picked
 * result arrives in the launcher's own callback.
 */
private fun FolderPickerAction(launcher: androidx.activity.compose.ManagedActivityResultLauncher<Uri?, Uri?>, state: MutableState<Boolean>) {
    launcher.launch(WhatsAppStatusManager.getInitialFolderUri(isBusinessSelected(state)))
}

@Composable
private fun StatusMediaActions(context: Context, media: WhatsAppStatusManager.StatusMedia, tint: Color, state: MutableState<Set<String>>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onClick = {
                val ok = WhatsAppStatusManager.saveStatusToGallery(context, media)
                if (ok) {
                    // Builds a new set rather than mutating the old one. For example, {"a.jpg"} +
                    // "b.mp4" gives {"a.jpg", "b.mp4"}, and a name already present leaves the set
                    // equal. This runs only on success, so a failed save never marks an item.
                    markStatusSaved(state, savedStatusSet(state) + media.fileName)
                    TronConsoleNotifier.notify(
                        context,
                        "✅ Status saved to Gallery (Pictures/WhoCaller Statuses)"
                    )
                } else {
                    TronConsoleNotifier.notify(context, "❌ Failed to save")
                }
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = tint,
            ),
        ) {
            // Color.Unspecified applies no tint, so the icon draws with the vector's own colors,
            // not the button's content color.
            Icon(Icons.Default.Download, contentDescription = null, tint = Color.Unspecified)
            Spacer(modifier = Modifier.width(6.dp))
            Text("Save", fontWeight = FontWeight.SemiBold)
        }

        Button(
            onClick = {
                WhatsAppStatusManager.shareStatus(context, media)
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            Icon(Icons.Default.Share, contentDescription = null, tint = Color.Unspecified)
            Spacer(modifier = Modifier.width(6.dp))
            Text("Share", fontWeight = FontWeight.SemiBold)
        }
    }
}

/*
 * Shows status media as clickable cards. StatusMediaThumbnail draws a cached video frame when one
 * is available and otherwise lets Coil load the media uri. StatusMediaCard builds the Card frame,
 * and whether the Tron theme style is active decides its clipping, container color and border. The
 * long-click, action, selection and accent values are passed unchanged to statusMediaCardContent.
 */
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
    if (media.isVideo) {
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
        StatusMediaCardContent(
            media = media,
            isSaved = false,
            isSelected = isSelected,
            saverTint = accentColor,
            onSave = onAction,
            onClose = onLongClick
        )
    }
}


/*
 * Draws a two-option source picker (WhatsApp and WhatsApp Business) backed by one shared
 * MutableState<Boolean>. The toggle row reads that state through isSourceSelected to colour each
 * option's pill. On tap it writes the state through setSourceSelected, passing false for WhatsApp
 * and true for Business. Each pill hands its icon and label to a content composable that reads the
 * same state again, so the background and foreground switch together on recomposition. Only one
 * pill is filled at a time; the other stays transparent with onSurfaceVariant content.
 */
// Row of two selectable source options (WhatsApp and WhatsApp Business).
@Composable
private fun WhatsAppStatusSaverToggles(isDarkTheme: Boolean, selectedWhatsAppBusiness: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // --- WhatsApp Option ---
        val isNotSelected = !isSourceSelected(selectedWhatsAppBusiness)

        // When isSourceSelected reports true, isNotSelected is false, so this double negation
        // gives the WhatsApp pill a transparent background. Otherwise the pill is filled with
        // TronGold in dark theme or a fixed green in light theme.
        val targetWaBg = if (!isNotSelected) {
            Color.Transparent
        } else {
            if (isDarkTheme) TronGold else Color(0xFF25D366)
        }

        // weight(1f) on both pills splits the row width evenly. clip uses the same 10dp radius as
        // shape, so the tap area matches the rounded outline.
        Surface(
            modifier = Modifier
                .weight(1f)
                .height(38.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable { setSourceSelected(selectedWhatsAppBusiness, false) },
            shape = RoundedCornerShape(10.dp),
            color = targetWaBg
        ) {
            WhatsAppOptionContent(isDarkTheme, selectedWhatsAppBusiness)
        }

        // --- WhatsApp Business Option ---
        val isBusinessSelected = isSourceSelected(selectedWhatsAppBusiness)

        // Mirrors the WhatsApp branch: this pill is filled only when the state reports Business,
        // using TronGold in dark theme or a fixed violet in light theme.
        val targetWaBizBg = if (isBusinessSelected) {
            if (isDarkTheme) TronGold else Color(0xFF8B5CF6)
        } else {
            Color.Transparent
        }

        Surface(
            modifier = Modifier
                .weight(1f)
                .height(38.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable { setSourceSelected(selectedWhatsAppBusiness, true) },
            shape = RoundedCornerShape(10.dp),
            color = targetWaBizBg
        ) {
            WhatsAppBusinessOptionContent(isDarkTheme, selectedWhatsAppBusiness)
        }
    }
}

@Composable
private fun WhatsAppOptionContent(isDarkTheme: Boolean, selectedWhatsAppBusiness: MutableState<Boolean>) {
    // Recomputed from the shared state rather than passed in by the caller, so it matches the
    // caller's isNotSelected in the same composition.
    val isNotSelected = !isSourceSelected(selectedWhatsAppBusiness)
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // A filled pill gets a TronDeepSpace icon on the dark-theme gold or a white icon on the
        // light fill; an unselected pill uses onSurfaceVariant over its transparent background.
        TronIcon(
            Icons.AutoMirrored.Filled.Message,
            contentDescription = null,
            tint = if (!isNotSelected) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                if (isDarkTheme) TronDeepSpace else Color.White
            },
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        // The label follows the same colour rule as the icon above it, so the icon and text always
        // share one tint.
        Text(
            "WhatsApp",
            color = if (!isNotSelected) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                if (isDarkTheme) TronDeepSpace else Color.White
            },
            fontSize = fluid(12.5.sp),
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun WhatsAppBusinessOptionContent(isDarkTheme: Boolean, selectedWhatsAppBusiness: MutableState<Boolean>) {
    // Reads the shared state directly; a true value means this Business option is the filled one.
    val isBusinessSelected = isSourceSelected(selectedWhatsAppBusiness)
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // Same contrast rule as the WhatsApp content but with the condition inverted: the selected
        // colours apply when the state is true.
        TronIcon(
            Icons.Default.BusinessCenter,
            contentDescription = null,
            tint = if (isBusinessSelected) {
                if (isDarkTheme) TronDeepSpace else Color.White
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "WhatsApp Business",
            color = if (isBusinessSelected) {
                if (isDarkTheme) TronDeepSpace else Color.White
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontSize = fluid(12.5.sp),
            fontWeight = FontWeight.Bold
        )
    }
}

/*
 * Draws the content of one status media tile as a ColumnScope extension, so it is placed inside a
 * card's Column. The square thumbnail comes from StatusMediaThumbnail, a play badge is layered on
 * top for videos, and a gradient bar with the file size and two round buttons overlays the bottom
 * edge. Nothing is remembered here: isSaved and isSelected only change the inset, clipping and
 * colors, and onSave and onClose are passed straight to the buttons. The caller therefore owns the
 * saved and selected state and must recompose with new flags after a callback.
 */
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
                    contentScale = ContentScale.Crop
                )
            }
        }
        else {
            StatusMediaThumbnail(
                media = media,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                contentScale = ContentScale.Crop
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

// The one-line state accessors the pieces above read and write through.
private fun isBusinessSelected(state: MutableState<Boolean>): Boolean = state.value
private fun isSourceSelected(state: MutableState<Boolean>): Boolean = state.value
private fun setSourceSelected(state: MutableState<Boolean>, business: Boolean) {
    state.value = business
}
private fun savedStatusSet(state: MutableState<Set<String>>): Set<String> = state.value
private fun markStatusSaved(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}
