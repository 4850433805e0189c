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
import com.example.ui.theme.tronGold
import com.example.util.WhatsAppStatusManager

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

    // Back press is always intercepted so an open preview can be handled before leaving the screen.
    BackHandler(enabled = true) { onBackPressed(onBack = onBack, previewItem = previewItem) }

    // Launcher for SAF directory picker
    val observeFolderLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        onFolderPicked(
            context = context,
            scope = scope,
            isBusinessMode = isBusinessMode,
            isLoading = isLoading,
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
    // In the Tron style the accent becomes tronGold, but whatsAppGreen is still passed on its own
    // to ScreenContent and BottomActions. Those receive the mode colour even under that style.
    val isCompact = ResponsiveUtils.isCompact()
    val isTron = WhoCallerThemeStyle.isTron()
    val waAccent = if (isTron) tronGold else whatsAppGreen

    Surface(
        modifier = modifier
            .fillMaxSize()
            .testTag("whatsapp_status_saver_screen"),
        color = MaterialTheme.colorScheme.background
    ) {
        // These arguments are positional, so their order must match ScreenContent's parameter
        // list. Several of them share the type MutableState, so reordering could swap holders
        // without a compile error.
        ScreenContent(isTron, filteredList, isCompact, whatsAppGreen, context, scope, onBack, isBusinessMode, isLoading, hasPermission, statusList, waAccent, activeCategory, observeFolderLauncher, savedPaths, previewItem)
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
                            item = media,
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
                    // BottomActions receives whatsAppGreen rather than waAccent, and it gets the
                    // same savedPaths holder the main list uses.
                    BottomActions(
                        context = context,
                        item = media,
                        whatsAppGreen = whatsAppGreen,
                        savedPaths = savedPaths
                    )
                }
            }
        }
    }
}
