/*
 * Shows the places kept by LocationManagerStore and lets the user add, edit, delete or hand one
 * back to the caller. All state lives in remembered Compose state. savedPlaces and isLoading come
 * from a load that runs once, and the draft fields hold the editor's input. Coordinates travel as
 * a "lat, lng" string in draftLatLng. That string is filled by the map picker, the current-place
 * lookup or an existing entry, and savePlace parses it back into two doubles. Every write to the
 * store runs in the composition's coroutine scope and then rereads the whole list. System back and
 * the editor's own close both end in closeEditor.
 */
package com.example.ui.screens

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.LocationManagerStore
import com.example.util.SafeLog
import com.example.util.SavedLocation
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun WhoCallerLocationManagerScreen(
    onClose: () -> Unit = {},
    onPlaceChosen: ((name: String, lat: Double, lng: Double) -> Unit)? = null
) {
    // The store, the location lookup and the notifier all take this context.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Picks a transparent Scaffold background and adds the TronStripe above the card.
    val isTron = WhoCallerThemeStyle.isTron()

    // Always replaced with a fresh read from the store after a load or write, and never edited in
    // place.
    var savedPlaces by remember { mutableStateOf<List<SavedLocation>>(emptyList()) }
    // Starts true, so the spinner shows until the first load ends, whether it succeeds or fails.
    var isLoading by remember { mutableStateOf(true) }
    // Switches the whole screen: while true, only the editor is composed and the Scaffold list is
    // not.
    var showEditor by remember { mutableStateOf(false) }

    /** The place being edited; null while a new one is being added. */
    var editing by remember { mutableStateOf<SavedLocation?>(null) }
    var draftName by remember { mutableStateOf("") }
    var draftAddress by remember { mutableStateOf("") }
    // Coordinates kept as text, for example "48.858370, 2.294481". savePlace accepts the draft
    // only when this splits into exactly two numbers.
    var draftLatLng by remember { mutableStateOf("") }
    // Label the editor shows for the chosen spot: the picker's or lookup's display name, or the
    // entry's own name when editing.
    var pickedLabel by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the delete confirmation dialog at the bottom of the function.
    var pendingDelete by remember { mutableStateOf<SavedLocation?>(null) }
    // Sent to the store as isDefault when the draft is saved.
    var draftIsDefault by remember { mutableStateOf(false) }

    /** Fills the draft from the place picked on the map. */
    val pickLocationLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // When the result has no data, both coordinates fall back to 0.0 and pickedLabel
            // becomes null.
            val data = result.data
            pickedLabel = data?.getStringExtra(MapPickerContract.RESULT_DISPLAY_NAME)
            val lat = data?.getDoubleExtra(MapPickerContract.RESULT_LATITUDE, 0.0) ?: 0.0
            val lng = data?.getDoubleExtra(MapPickerContract.RESULT_LONGITUDE, 0.0) ?: 0.0
            // Locale.US forces a dot decimal separator, so the comma split in savePlace and
            // chooseOnMap still works. With a comma-decimal locale the text would be "48,858370,
            // 2,294481", which splits into four parts and fails the two-number check.
            draftLatLng = "%.6f, %.6f".format(Locale.US, lat, lng)
            // The address is rebuilt from the picked coordinates and replaces whatever the user
            // had typed.
            draftAddress = WhoCallerLocationLookup.addressLine(context, lat, lng)
        }
    }

    /** Loads the saved places once. */
    LaunchedEffect(Unit) {
        try {
            // LaunchedEffect(Unit) runs this read once each time the screen enters composition,
            // not on recomposition.
            savedPlaces = LocationManagerStore.locations(context)
        } catch (e: Exception) {
            // An unreadable store leaves the list empty.
            SafeLog.w(LOG_TAG, "The saved places could not be read", e)
            TronConsoleNotifier.notify(
                context,
                "Your saved places could not be read just now. Please try again."
            )
        } finally {
            // Runs on both paths, so a failed read shows the empty-list text instead of a spinner
            // that never stops.
            isLoading = false
        }
    }

    /** Closes the editor. Draft fields reset so a dismissed edit never leaks into the next form. */
    fun closeEditor() {
        // Hiding the editor brings the list back on the next composition.
        showEditor = false
        editing = null
        draftName = ""
        draftAddress = ""
        draftLatLng = ""
        pickedLabel = null
        draftIsDefault = false
    }

    fun chooseOnMap() {
        // Parts that do not parse are dropped. An empty draft gives an empty list, so both initial
        // values are null and the picker picks its own start. "12.5, 3.25" seeds it at 12.5, 3.25.
        val seed = draftLatLng.split(',').mapNotNull { it.trim().toDoubleOrNull() }
        val intent = MapPickerContract.createIntent(
            context = context,
            initialLatitude = seed.getOrNull(0),
            initialLongitude = seed.getOrNull(1)
        )
        // The chosen place comes back through the pickLocationLauncher callback above.
        pickLocationLauncher.launch(intent)
    }

    fun useCurrentPlaceAs(label: String) {
        // currentPlace yields a Result. On success it fills the draft, and on failure it only
        // posts a notice and leaves the draft untouched.
        scope.launch {
            WhoCallerLocationLookup.currentPlace(context)
                .onSuccess { place ->
                    draftName = label
                    // The label from the editor replaces the typed name, and the place's display
                    // name replaces the typed address.
                    draftAddress = place.displayName
                    // Uses the same Locale.US format as the picker, so savePlace can parse it
                    // back.
                    draftLatLng = "%.6f, %.6f".format(
                        Locale.US,
                        place.latitude,
                        place.longitude
                    )
                    pickedLabel = place.displayName
                }.onFailure { failure ->
                    // The message depends on the kind of failure.
                    TronConsoleNotifier.notify(
                        context,
                        when (failure) {
                            is WhoCallerLocationFailure.MissingPermission ->
                                WhoCallerLocationLookup.MISSING_PERMISSION_MESSAGE

                            else -> WhoCallerLocationLookup.NO_FIX_MESSAGE
                        }
                    )
                }
        }
    }

    /**
     * Adds a new entry, or updates the one being edited, from the editor draft. A location
     * must have been picked first.
     */
    fun savePlace() {
        // Captured before the coroutine starts, so the add-or-update choice is fixed even though
        // closeEditor later clears editing.
        val existing = editing
        // "12.5, 3.25" gives two doubles and passes. An empty draft, "12.5" alone, or "1, 2, 3"
        // does not give exactly two, so nothing is written.
        val coords = draftLatLng.split(',').mapNotNull { it.trim().toDoubleOrNull() }
        if (coords.size != 2) {
            TronConsoleNotifier.notify(context, "Pick a location on the map before saving.")
            return
        }
        // Values are read from state now, so typing after tapping save does not change what is
        // stored.
        val name = draftName.trim()
        val address = draftAddress.trim()
        val isDefault = draftIsDefault
        scope.launch {
            try {
                // No edited entry means a new place. Otherwise the entry is updated under its
                // existing id.
                if (existing == null) {
                    LocationManagerStore.add(
                        context = context,
                        name = name,
                        address = address,
                        latitude = coords[0],
                        longitude = coords[1],
                        isDefault = isDefault
                    )
                } else {
                    LocationManagerStore.update(
                        context = context,
                        id = existing.id,
                        name = name,
                        address = address,
                        latitude = coords[0],
                        longitude = coords[1],
                        isDefault = isDefault
                    )
                }
                // The list is reread and the editor closed only after the write succeeds, so a
                // failed write keeps the editor and its draft for another try.
                savedPlaces = LocationManagerStore.locations(context)
                closeEditor()
            } catch (e: Exception) {
                // The editor stays open here, with the draft intact.
                SafeLog.w(LOG_TAG, "The saved place could not be written", e)
                TronConsoleNotifier.notify(
                    context,
                    "Your saved places could not be updated just now. Please try again."
                )
            }
        }
    }

    /** Back closes the editor when it is open and otherwise leaves the screen. */
    BackHandler(enabled = true) {
        // Because the handler is always enabled, back never passes to the host while this screen
        // is shown. The caller leaves only through onClose.
        if (showEditor) closeEditor() else onClose()
    }

    // Editor and list are never composed together.
    if (showEditor) {
        // Callbacks handed to the editor, remembered so they stay the same across recompositions.
        val onNameChange: (String) -> Unit = remember { { draftName = it } }
        val onAddressChange: (String) -> Unit = remember { { draftAddress = it } }
        val onCoordChange: (String) -> Unit = remember { { draftLatLng = it } }
        // Keyed remember builds a new lambda when any of its keys changes, while the unkeyed ones
        // above keep their first lambda.
        val onChooseOnMap: () -> Unit = remember(context, pickLocationLauncher) {
            { chooseOnMap() }
        }
        val onUseCurrent: (String) -> Unit = remember(scope, context) {
            { useCurrentPlaceAs(it) }
        }
        val onSave: () -> Unit = remember(context, scope) {
            { savePlace() }
        }
        val onEditorClose: () -> Unit = remember { { closeEditor() } }

        // isNew follows editing, the same null check savePlace uses to choose between add and
        // update.
        LocationManagerEditor(
            isNew = editing == null,
            name = draftName,
            address = draftAddress,
            coords = draftLatLng,
            picked = pickedLabel,
            isDefault = draftIsDefault,
            onNameChange = onNameChange,
            onAddressChange = onAddressChange,
            onCoordsChange = onCoordChange,
            onChooseOnMap = onChooseOnMap,
            onUseCurrent = onUseCurrent,
            onSave = onSave,
            onClose = onEditorClose
        )
    } else {
        // Scaffold for the list view, shown whenever the editor is closed.
        Scaffold(
            containerColor = if (isTron) Color.Transparent else MaterialTheme.colorScheme.surface,
            topBar = {
                SimpleTopBar(
                    title = stringResource(R.string.wc_location_manager_title),
                    subtitle = stringResource(R.string.wc_location_manager_subtitle),
                    onBackClick = onClose
                )
            },
            content = { paddingValues ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .consoleCircuits()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    if (isTron) TronStripe(modifier = Modifier.fillMaxWidth())
                    WhoCallerBulmaCard(modifier = Modifier.fillMaxWidth()) {
                        Text(text = stringResource(R.string.wc_location_manager_body))
                    }

                    // Clears the draft and sets editing to null before opening, so the editor
                    // starts blank and a save adds a new place.
                    Button(
                        onClick = {
                            editing = null
                            draftName = ""
                            draftAddress = ""
                            draftLatLng = ""
                            pickedLabel = null
                            showEditor = true
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Add,
                            contentDescription = null,
                            modifier = Modifier.padding(end = 8.dp)
                        )
                        Text(text = stringResource(R.string.wc_location_manager_add))
                    }

                    when {
                        // Shows the spinner while loading, then the empty-list text when nothing
                        // is stored, then the list.
                        isLoading -> Box(
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            com.example.ui.components.TronLoadingIndicator(width = 40.dp)
                        }

                        savedPlaces.isEmpty() -> Text(
                            text = stringResource(R.string.wc_location_manager_empty),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        else -> LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Items are keyed by id, so each card stays tied to its entry when the
                            // list is reread. LazyColumn does not accept two items with the same
                            // key.
                            items(savedPlaces, key = { it.id }) { location ->
                                SavedLocationCard(
                                    location = location,
                                    onUse = if (onPlaceChosen != null) {
                                        {
                                            // Passes the name and coordinates back to the caller,
                                            // but not the address.
                                            onPlaceChosen(
                                                location.name,
                                                location.latitude,
                                                location.longitude
                                            )
                                        }
                                    } else {
                                        null
                                    },
                                    onEdit = {
                                        editing = location
                                        draftName = location.name
                                        draftAddress = location.address
                                        draftLatLng = "%.6f, %.6f".format(
                                            Locale.US,
                                            location.latitude,
                                            location.longitude
                                        )
                                        pickedLabel = location.name
                                        draftIsDefault = location.isDefault
                                        showEditor = true
                                    },
                                    onDelete = {
                                        pendingDelete = location
                                    }
                                )
                            }
                        }
                    }
                }
            }
        )
    }

    /** Asks before deleting a saved place. */
    if (pendingDelete != null) {
        // Confirming clears pendingDelete, and deletes the entry that was stored in it.
        TronConsoleAlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    val doomed = pendingDelete
                    pendingDelete = null
                    if (doomed != null) {
                        // pendingDelete was cleared first so the dialog closes at once, and doomed
                        // keeps the entry for the coroutine.
                        scope.launch {
                            try {
                                LocationManagerStore.delete(context, doomed.id)
                                // The list is reread so the deleted card disappears. On failure
                                // the list stays as it was.
                                savedPlaces = LocationManagerStore.locations(context)
                            } catch (e: Exception) {
                                // The dialog is already closed, so the only feedback is the
                                // notice.
                                SafeLog.w(LOG_TAG, "The saved place could not be deleted", e)
                                TronConsoleNotifier.notify(
                                    context,
                                    "Your saved places could not be updated just now. Please try again."
                                )
                            }
                        }
                    }
                }) {
                    Text(text = stringResource(R.string.wc_game_dismiss_button))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text(text = stringResource(android.R.string.cancel))
                }
            },
            icon = { Icon(imageVector = Icons.Filled.Delete, contentDescription = null) },
            title = { Text(text = stringResource(R.string.wc_location_manager_delete_title)) },
            text = { Text(text = stringResource(R.string.wc_location_manager_delete_body)) }
        )
    }
}

/**
 * Tag for the SafeLog warnings written when a read or write of the store fails.
 */
private const val LOG_TAG = "LocationManager"
