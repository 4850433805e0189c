/*
 * Shows the user's saved locations as a list where each row can be sent, edited or deleted, with
 * add buttons in the top bar, in the empty state and under the list. The list is read from
 * LocationHistoryManager into remembered state, and a delete runs in a coroutine that removes the
 * entry and then reloads the whole list so the screen recomposes. Deleting goes through a
 * confirmation dialog driven by pendingDelete, which holds the chosen row until the user confirms
 * or dismisses. The screen leaves only through its callback parameters, and a system back handler
 * also calls onBack.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.tronTextBody
import com.example.util.SavedLocation
import kotlinx.coroutines.launch

/** Saved locations manager — the launchpad to `send a location`. */
@Composable
fun WhoCallerLocationManagerScreen(
    isDarkTheme: Boolean,
    onToggleTheme: () -> Unit,
    onBack: () -> Unit,
    onCreateNew: () -> Unit,
    onSendLocation: () -> Unit,
    onSmsSettings: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // remember makes this load run only on first composition, so later changes appear only where
    // savedLocations is reassigned, as removePlace does.
    var savedLocations by remember { mutableStateOf(LocationHistoryManager.loadSaved(context)) }
    var isLoading by remember { mutableStateOf(false) }
    var showEditingDialog by remember { mutableStateOf(false) }
    // null means the editor is adding a new place; otherwise it holds the id of the row being
    // edited.
    var editingSavedId by remember { mutableStateOf<String?>(null) }
    var gPlaceSearchQuery by remember { mutableStateOf("") }
    var gPlaceResults by remember { mutableStateOf<List<com.example.util.GPlace>>(emptyList()) }
    var resolvedPosition by remember { mutableStateOf<com.example.util.LatLng?>(null) }

    var isSearchingPlaces by remember { mutableStateOf(false) }
    // Non-null exactly while the delete confirmation dialog is shown, holding the row the user
    // asked to delete.
    var pendingDelete by remember { mutableStateOf<SavedLocation?>(null) }

    // Opens the editor dialog, either blank (null) or for an existing saved place.
    fun openEditor(existing: SavedLocation?) {
        editingSavedId = existing?.id
        // The search fields are cleared on every open so an earlier query and its results don't
        // carry into the next editor session.
        gPlaceSearchQuery = ""
        gPlaceResults = emptyList()
        isSearchingPlaces = false
        resolvedPosition = null
        showEditingDialog = true
    }

    // Removes by id, then replaces savedLocations with a fresh load rather than filtering the
    // current list, so the rows match what the manager stored. Because it runs in the screen's
    // coroutine scope, it is cancelled if the screen leaves composition.
    fun removePlace(location: SavedLocation) {
        scope.launch {
            LocationHistoryManager.removeSaved(context, location.id)
            savedLocations = LocationHistoryManager.loadSaved(context)
        }
    }

    // Sends the system back gesture to the same onBack callback as the top bar.
    WhoCallerBackHandler(onBack = onBack)

    // A transparent container and zero content insets leave background and inset handling to the
    // parent, so paddingValues only carries the top bar's height.
    Scaffold(
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0.dp),
        topBar = {
            WhoCallerTopBar(
                title = "Locations",
                onBack = onBack,
                actions = {
                    TextButton(onClick = { openEditor(null) }) {
                        Icon(Icons.Default.Add, null)
                        Spacer(Modifier.width(4.dp))
                        Text("Add")
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentAlignment = Alignment.TopCenter
        ) {
            // widthIn caps the list at 840dp on wide screens, and the surrounding Box keeps it
            // centered at the top.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .widthIn(max = 840.dp)
                    .padding(horizontal = AppTokens.Spacing.screenH),
                contentPadding = PaddingValues(top = AppTokens.Spacing.sm, bottom = AppTokens.Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Card.gap)
            ) {
                item {
                    Text(
                        "Save the places you send often. Send any of them to anyone as an address with a map.",
                        color = if (isDarkTheme) tronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Exactly one of three branches follows the intro text: a spinner while loading,
                // the empty state when nothing is saved, or the rows followed by an add button.
                if (isLoading) {
                    item {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                } else if (savedLocations.isEmpty()) {
                    item {
                        LocationManagerEmptyState({ openEditor(null) })
                    }
                } else {
                    // Keying by id keeps each row's composition state tied to its location when
                    // the list is reloaded after a delete.
                    items(savedLocations, key = { it.id }) { location ->
                        SavedLocationRow(
                            location = location,
                            onSend = { onSendLocation() },
                            onEdit = { openEditor(location) },
                            onDelete = { pendingDelete = location }
                        )
                    }
                    item {
                        LocationManagerPrimaryButton("Add a place", Icons.Default.Add, { openEditor(null) })
                    }
                }
            }
        }
    }

    // Dismissing, Cancel and Delete all clear pendingDelete, which closes the dialog. Delete reads
    // the value before clearing it, so removePlace still receives the chosen row.
    if (pendingDelete != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete?.let { removePlace(it) }
                    pendingDelete = null
                }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text("Cancel")
                }
            }
        )
    }
}
