/*
 * Provides the fixed UI pieces for a screen that manages a list of saved places: back icons, a
 * loading row, a delete icon, a confirm dialog's title, message and buttons, field labels, and
 * chips for Home, Work and picking on the map. Each piece is a top-level val holding a composable
 * lambda, so one instance is built once and handed to any slot that wants it, instead of a new
 * lambda each time. The receiver type shows which slot fits: LazyItemScope for a list item,
 * RowScope for button or chip content, and none for plain icon or text slots.
 */
package com.example.ui.screens


import com.example.ui.theme.TronTextSecondary
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.example.ui.components.ConsoleNote
import com.example.util.LocationShareHelper
import kotlinx.coroutines.CoroutineScope
import java.util.UUID
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import com.example.ui.components.TronNeonText
import com.example.ui.theme.TronType
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronText
import java.util.concurrent.CancellationException
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import com.example.ui.theme.TronTextBody
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.graphics.vector.ImageVector
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.text.style.TextAlign
import com.example.ui.theme.AppShape
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import com.example.ui.components.GlassmorphicCard
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType

private val backIconLambda: @Composable () -> Unit = { TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

/**
 * Fills the item's width and centres the spinner, so it sits in the middle of the list row, with
 * xl vertical padding setting the row's height.
 */
private val loadingItemLambda: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(vertical = AppTokens.Spacing.xl), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Passes null where the back icons pass "Back" and tints with the theme's error colour to mark a
 * destructive action.
 */
private val deleteIconLambda: @Composable () -> Unit = { TronIcon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) }

private val takeOffTitleLambda: @Composable () -> Unit = { Text("Take this place off?", fontWeight = FontWeight.Bold) }

private val takeOffMessageLambda: @Composable () -> Unit = { Text("It will be taken off your list. You can always add it again later.") }

/**
 * Uses the same error colour as the delete icon to mark the destructive choice, while
 * keepItLabelLambda keeps the default colour.
 */
private val takeItOffLabelLambda: @Composable RowScope.() -> Unit = { Text("Take it off", color = MaterialTheme.colorScheme.error) }

private val keepItLabelLambda: @Composable RowScope.() -> Unit = { Text("Keep it") }

private val secondBackIconLambda: @Composable () -> Unit = { TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

private val nameHintLambda: @Composable () -> Unit = { Text("Name, like Home or Office") }

private val latitudeLabelLambda: @Composable () -> Unit = { Text("Latitude") }

private val longitudeLabelLambda: @Composable () -> Unit = { Text("Longitude") }

/**
 * Home, Work and map chips share one layout: a small icon, an xs gap, then labelLg text, laid out
 * left to right in the row.
 */
private val homeChipLambda: @Composable RowScope.() -> Unit = {
    TronIcon(Icons.Default.Home, null, modifier = Modifier.size(AppTokens.Icon.sm))
    Spacer(Modifier.width(AppTokens.Spacing.xs))
    Text("Home", fontSize = AppTokens.Type.labelLg)
}

private val workChipLambda: @Composable RowScope.() -> Unit = {
    TronIcon(Icons.Default.Work, null, modifier = Modifier.size(AppTokens.Icon.sm))
    Spacer(Modifier.width(AppTokens.Spacing.xs))
    Text("Work", fontSize = AppTokens.Type.labelLg)
}

private val chooseOnMapChipLambda: @Composable RowScope.() -> Unit = {
    TronIcon(Icons.Default.Map, null, modifier = Modifier.size(AppTokens.Icon.sm))
    Spacer(Modifier.width(AppTokens.Spacing.xs))
    Text("Choose on the map", fontSize = AppTokens.Type.labelLg)
}

private val cancelLabelLambda: @Composable RowScope.() -> Unit = { Text("Cancel", fontSize = AppTokens.Type.labelLg) }

/**
 * Uses the same size as the Cancel label, but SemiBold weight makes it stand out as the main
 * action.
 */
private val addFirstPlaceLabelLambda: @Composable RowScope.() -> Unit = { Text("Add your first place", fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.SemiBold) }


/*
 * Keeps a list of named places, each with a label, a latitude and a longitude, and edits it
 * through Compose state holders that the caller creates and passes in. openEditor fills the editor
 * fields from a place, or clears them for a new one. savePlace checks those fields with
 * LocationManagerValidation, writes the place to LocationManagerStore inside a coroutine, reloads
 * the list, and then calls closeEditor to reset the fields. removePlace and sharePlace act on one
 * place each, and handlePickedPlace copies a point returned by a maps activity into the coordinate
 * fields. Store failures are logged and reported in a note, and the shown list stays as it was.
 */
/* Saved Locations manager.
Keeps a person's named places, each stored as a label + latitude + longitude.

Every save, removal and share leaves a Tron Console Notifier note, and a failure to save or remove
a place leaves a failure note too. */

/** Small visible label for the coordinate fields so the rows are not just
 *  numbers floating in boxes. */
@Composable
private fun CoordinateFieldLabel(latitude: Boolean) {
    Text(
        text = "Shown to two decimal places",
        fontSize = 11.sp,
        color = TronTextSecondary,
        modifier = Modifier.padding(start = 4.dp)
    )
}

/** Accent of the list's section headers: the console gold. */
private fun listProgramGlow(context: Context): Color = TronGold

/** A group header on a tinted background with a small dot marker. */
@Composable
private fun SectionTitle(text: String, context: Context) {
    // The padding before background leaves a 6dp gap above the tinted area, and the padding after
    // it insets the dot and text inside the tint, so swapping their order changes the layout.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .background(
                listProgramGlow(context).copy(alpha = 0.14f),
                RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot uses the glow colour at full strength, while the row behind it uses 0.14 alpha,
        // so the marker stands out against its own background.
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(listProgramGlow(context), CircleShape)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
            color = TronText
        )
    }
}

/**
 * These helpers read or write MutableState.value, and each write makes composables that read that
 * state recompose.
 */
private fun getPlaces(state: androidx.compose.runtime.MutableState<List<SavedLocation>>): List<SavedLocation> = state.value

private fun getIsSearching(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun setIsSearching(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getIsEditorOpen(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun setIsEditorOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getPlaceBeingEdited(state: androidx.compose.runtime.MutableState<SavedLocation?>): SavedLocation? = state.value

private fun getLabelInput(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun getLatitudeInput(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun getLongitudeInput(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun getFormProblem(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun getSavedPlace(state: androidx.compose.runtime.MutableState<SavedLocation?>): SavedLocation? = state.value

private fun setSavedPlace(state: androidx.compose.runtime.MutableState<SavedLocation?>, place: SavedLocation?) { state.value = place }

private fun getIsWorking(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun setIsWorking(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

/** Fills the coordinate fields from a point handed back by the maps app; an OK
 *  result without a point leaves a note asking for the numbers instead. */
private fun handlePickedPlace(
    context: Context,
    latitudeInput: MutableState<String>,
    longitudeInput: MutableState<String>,
    formProblem: MutableState<String?>,
    result: ActivityResult
) {
    // result.data is the returned Intent and its data is the Uri, and either can be null. The Uri
    // text is parsed into a pair whose first value fills latitude and second fills longitude.
    val point = result.data?.data?.let { LocationManagerValidation.readPointFromUriText(it.toString()) }
    if (point != null) {
        setLatitudeInput(latitudeInput, LocationManagerValidation.formatCoordinate(point.first))
        setLongitudeInput(longitudeInput, LocationManagerValidation.formatCoordinate(point.second))
        // The coordinates were just replaced, so any earlier validation message no longer applies.
        setFormProblem(formProblem, null)
        TronConsoleNotifier.notify(context, "Your place is filled in")
    } else if (result.resultCode == android.app.Activity.RESULT_OK) {
        TronConsoleNotifier.notify(
            context,
            "Your maps app did not send the place back. Type the numbers in, or use the Home and Work shortcuts."
        )
    }
}

/** Opens the editor, prefilled from [place] when editing or empty when adding. */
internal fun openEditor(
    placeBeingEdited: MutableState<SavedLocation?>,
    isEditorOpen: MutableState<Boolean>,
    labelInput: MutableState<String>,
    latitudeInput: MutableState<String>,
    longitudeInput: MutableState<String>,
    formProblem: MutableState<String?>,
    place: SavedLocation?
) {
    // This is set first because savePlace reads it to decide whether to reuse the place's id; null
    // means a new place is being added.
    setPlaceBeingEdited(placeBeingEdited, place)
    setIsEditorOpen(isEditorOpen, true)
    setLabelInput(labelInput, place?.label ?: "")
    // Stored doubles go through formatCoordinate, so an edited place shows the same text form that
    // a picked point gets.
    setLatitudeInput(latitudeInput, place?.let { LocationManagerValidation.formatCoordinate(it.latitude) } ?: "")
    setLongitudeInput(longitudeInput, place?.let { LocationManagerValidation.formatCoordinate(it.longitude) } ?: "")
    setFormProblem(formProblem, null)
}

/**
 * This resets the fields the same way openEditor(null) fills them, and it also closes the editor
 * and forgets the edited place, so the next save without reopening gets a fresh id.
 */
private fun closeEditor(
    isEditorOpen: MutableState<Boolean>,
    placeBeingEdited: MutableState<SavedLocation?>,
    labelInput: MutableState<String>,
    latitudeInput: MutableState<String>,
    longitudeInput: MutableState<String>,
    formProblem: MutableState<String?>
) {
    setIsEditorOpen(isEditorOpen, false)
    setPlaceBeingEdited(placeBeingEdited, null)
    setLabelInput(labelInput, "")
    setLatitudeInput(latitudeInput, "")
    setLongitudeInput(longitudeInput, "")
    setFormProblem(formProblem, null)
}

/** Validates the form, then stores the place (keeping its id when editing) and reloads the list. */
private fun savePlace(
    context: Context,
    scope: CoroutineScope,
    labelInput: MutableState<String>,
    latitudeInput: MutableState<String>,
    longitudeInput: MutableState<String>,
    formProblem: MutableState<String?>,
    placeBeingEdited: MutableState<SavedLocation?>,
    isWorking: MutableState<Boolean>,
    places: MutableState<List<SavedLocation>>,
    isEditorOpen: MutableState<Boolean>
) {
    // Validation works on the raw field text; the numbers saved later come from the Ready outcome,
    // not from re-parsing.
    val outcome = LocationManagerValidation.validate(
        getLabelInput(labelInput),
        getLatitudeInput(latitudeInput),
        getLongitudeInput(longitudeInput)
    )
    // A rejection stores nothing and keeps the editor open, showing the message both under the
    // form and as a warning note.
    if (outcome is LocationManagerValidation.Outcome.Rejected) {
        val message = LocationManagerValidation.messageFor(outcome.problem)
        setFormProblem(formProblem, message)
        TronConsoleNotifier.notify(context, message, kind = ConsoleNote.Kind.WARNING)
        return
    }
    // The cast treats every outcome that is not Rejected as Ready.
    val ready = outcome as LocationManagerValidation.Outcome.Ready
    // This is read before the coroutine starts, so the success note can tell a new place from an
    // edit even after closeEditor clears the state.
    val existing = getPlaceBeingEdited(placeBeingEdited)
    // Editing keeps the existing id, while adding makes a random UUID. The label is trimmed, so "
    // Home " is stored as "Home".
    val saved = SavedLocation(
        existing?.id ?: UUID.randomUUID().toString(),
        getLabelInput(labelInput).trim(),
        ready.latitude,
        ready.longitude
    )
    // isWorking is true only while the coroutine runs, and the finally block clears it after both
    // success and failure.
    scope.launch {
        setIsWorking(isWorking, true)
        try {
            LocationManagerStore.save(context, saved)
            // The list is read back from the store instead of being patched in memory, so it shows
            // what the store holds after the write.
            setPlaces(places, LocationManagerStore.locations(context))
            // The editor closes only after a successful write; after a failure the typed values
            // stay in place so the user can try again.
            closeEditor(isEditorOpen, placeBeingEdited, labelInput, latitudeInput, longitudeInput, formProblem)
            TronConsoleNotifier.notify(
                context,
                if (existing == null) "${saved.label} is saved" else "Your changes to ${saved.label} are saved"
            )
        } catch (e: Exception) {
            SafeLog.w("LocationManager", "The place could not be saved", e)
            TronConsoleNotifier.notify(context, "This place could not be saved just now. Please try again.")
        } finally {
            setIsWorking(isWorking, false)
        }
    }
}

/**
 * Removes by id with no confirmation step and without touching isWorking.
 */
private fun removePlace(
    scope: CoroutineScope,
    context: Context,
    places: MutableState<List<SavedLocation>>,
    place: SavedLocation
) {
    scope.launch {
        try {
            // If delete throws, the reload below is skipped and the list on screen is unchanged.
            LocationManagerStore.delete(context, place.id)
            setPlaces(places, LocationManagerStore.locations(context))
            // The label comes from the argument, so it can still be named after the entry has left
            // the store.
            TronConsoleNotifier.notify(context, "${place.label} is taken off your list")
        } catch (e: Exception) {
            SafeLog.w("LocationManager", "The place could not be removed", e)
            TronConsoleNotifier.notify(context, "This place could not be taken off just now. Please try again.")
        }
    }
}

/** Hands the place to [onShare] when given; otherwise copies label, coordinates and a maps link to the clipboard. */
internal fun sharePlace(
    onShare: ((String, Double, Double) -> Unit)?,
    context: Context,
    place: SavedLocation
) {
    // With a callback, only label, latitude and longitude are passed, in that order, and no
    // clipboard write or note happens.
    if (onShare != null) {
        onShare(place.label, place.latitude, place.longitude)
        return
    }
    // The copied text has three lines: the label, the formatted coordinate line, and a maps link
    // built from the same coordinates and label.
    val text = place.label + "\n" +
        LocationManagerValidation.coordinateLine(place.latitude, place.longitude) + "\n" +
        LocationShareHelper.mapsLink(place.latitude, place.longitude, place.label)
    // The place label doubles as the clipboard entry's label.
    copyToClipboard(context, place.label, text)
}

/*
 * Private helpers for a location manager screen: opening a maps app for a typed point or name,
 * filling the form with the phone's current location, handling Back, and drawing the top bar. They
 * share MutableState holders that the caller creates and passes in: the label, latitude and
 * longitude texts, a form problem, a working flag and the editing state. Typed text always goes
 * through LocationManagerValidation before a map request is built. The current-location read runs
 * in a coroutine and raises the working flag around it. Back closes an open editor before it
 * leaves the screen.
 */
/**
 * Log tag for the SafeLog warnings below.
 */
private const val TAG = "LocationManager"

/**
 * Opens a maps app at the typed point, or searches for the typed name when no valid point
 * has been entered yet.
 */
private fun chooseOnMap(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    labelInput: MutableState<String>,
    latitudeInput: MutableState<String>,
    longitudeInput: MutableState<String>,
) {
    // Validation runs on the three typed texts. Only a Ready outcome carries a parsed latitude and
    // longitude; any other outcome leaves ready null and falls through to the name search or the
    // notice.
    val opened =
        LocationManagerValidation.validate(
            getLabelInput(labelInput),
            getLatitudeInput(latitudeInput),
            getLongitudeInput(longitudeInput),
        )
    val ready = opened as? LocationManagerValidation.Outcome.Ready
    // Trimmed, so a label made only of spaces counts as empty and, without a valid point, leads to
    // the notice instead of a search.
    val named = getLabelInput(labelInput).trim()
    val request =
        if (ready != null) {
            // For a Ready outcome of 51.5 and -0.12 with the name "Home", the request becomes
            // geo:51.5,-0.12?q=51.5,-0.12(Home). The name is URI-encoded so spaces or parentheses
            // inside it cannot break the query.
            val pin =
                if (named.isEmpty()) "${ready.latitude},${ready.longitude}"
                else "${ready.latitude},${ready.longitude}(${Uri.encode(named)})"
            Uri.parse("geo:${ready.latitude},${ready.longitude}?q=$pin")
        } else if (named.isNotEmpty()) {
            // Nothing valid is typed yet, so search by name instead of opening on nothing.
            Uri.parse("geo:0,0?q=${Uri.encode(named)}")
        } else {
            // With neither a valid point nor a name, the user gets a notice and no intent is
            // launched.
            TronConsoleNotifier.notify(
                context,
                "Give the place a name first, then choose it on the map.",
            )
            return
        }
    try {
        // Any result comes back through the launcher's callback, which the caller registered.
        launcher.launch(Intent(Intent.ACTION_VIEW, request))
    } catch (e: Exception) {
        // Launching throws when no installed app handles ACTION_VIEW for the geo URI. Catching it
        // here keeps the screen open and turns the failure into a notice.
        SafeLog.w(TAG, "The maps app could not be opened", e)
        TronConsoleNotifier.notify(context, "There is no maps app on this phone yet")
    }
}

/**
 * Fills the form with the phone's current location under [presetName], or tells the user
 * why the location could not be read.
 */
private fun useCurrentPlaceAs(
    scope: CoroutineScope,
    context: Context,
    isWorking: MutableState<Boolean>,
    labelInput: MutableState<String>,
    latitudeInput: MutableState<String>,
    longitudeInput: MutableState<String>,
    formProblem: MutableState<String?>,
    presetName: String,
) {
    scope.launch {
        // The flag is raised before the read and lowered in the finally block, so it resets after
        // success, failure and cancellation alike.
        setIsWorking(isWorking, true)
        try {
            // The result holds either a position or a reason why none could be read.
            val position = LocationShareHelper.readCurrentLocationWithReason(context)
            val here = position.position
            if (here == null) {
                // Tell the user which reason kept the location from being read.
                val sentence =
                    when (position.reason) {
                        // Each known reason gets its own sentence. The else branch covers any
                        // other reason the helper returns.
                        LocationShareHelper.Unavailable.PERMISSION_MISSING ->
                            "Allow WhoCaller to use your location, or type the numbers in."
                        LocationShareHelper.Unavailable.LOCATION_OFF ->
                            "Your phone's location is switched off. Turn it on, or type the numbers in."
                        LocationShareHelper.Unavailable.SHARING_PAUSED ->
                            "Location sharing is paused right now. Turn it back on, or type the numbers in."
                        LocationShareHelper.Unavailable.FAILED ->
                            "Your phone could not read where you are just now. Try again in a moment, or type the numbers in."
                        else ->
                            "Your phone has not found where you are yet. Try again in a moment, or type the numbers in."
                    }
                // Shown as a warning, and the form fields are left as they were.
                TronConsoleNotifier.notify(context, sentence, kind = ConsoleNote.Kind.WARNING)
            } else {
                // The label is overwritten with presetName, and both coordinates are written as
                // text through formatCoordinate.
                setLabelInput(labelInput, presetName)
                setLatitudeInput(latitudeInput, LocationManagerValidation.formatCoordinate(here.latitude))
                setLongitudeInput(longitudeInput, LocationManagerValidation.formatCoordinate(here.longitude))
                // Clears any earlier form problem, since the fields now hold freshly filled
                // values.
                setFormProblem(formProblem, null)
                TronConsoleNotifier.notify(context, "$presetName is filled in with where you are now")
            }
        } catch (e: CancellationException) {
            // Rethrown so the coroutine ends as cancelled, instead of the generic catch below
            // reporting it as a failed read.
            throw e
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            // Any other failure is logged and reported with the same sentence used for the FAILED
            // reason.
            SafeLog.w(TAG, "The place could not be read", e)
            TronConsoleNotifier.notify(
                context,
                "Your phone could not read where you are just now. Try again in a moment, or type the numbers in.",
            )
        } finally {
            // Runs on every exit path, including the rethrown cancellation.
            setIsWorking(isWorking, false)
        }
    }
}

/**
 * Back closes the editor while it is open, and otherwise leaves the screen.
 */
private fun onBackClicked(
    onBack: () -> Unit,
    isEditing: MutableState<Boolean>,
    editing: MutableState<SavedLocation?>,
    labelInput: MutableState<String>,
    latitudeInput: MutableState<String>,
    longitudeInput: MutableState<String>,
    formProblem: MutableState<String?>,
) {
    // The editing flag is read through isWorking. When it is true, Back closes the editor and
    // clears the form through closeEditor; otherwise the caller's onBack runs.
    if (getIsEditorOpen(isEditing)) {
        closeEditor(isEditing, editing, labelInput, latitudeInput, longitudeInput, formProblem)
    } else {
        onBack()
    }
}

/**
 * The bar at the top of the screen, with the title and the back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LocationManagerTopBar(
    isEditing: Boolean,
    onBack: () -> Unit,
) {
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon tint follows isEditing: gold while editing, the theme primary
                // otherwise.
                TronIcon(
                    Icons.Filled.LocationOn,
                    null,
                    tint = if (isEditing) TronGoldBright else MaterialTheme.colorScheme.primary,
                    size = AppTokens.Icon.md,
                )
                Spacer(modifier = Modifier.width(AppTokens.Spacing.sm))
                // While editing, the title uses a glowing uppercase style; otherwise it is plain
                // bold text in the theme typography.
                if (isEditing) {
                    TronNeonText(
                        text = "LOCATION MANAGER",
                        color = TronText,
                        glowColor = TronGold,
                        style = TronType.displayName.copy(fontSize = 16.sp, letterSpacing = 1.2.sp),
                        glowRadius = 8.dp,
                    )
                } else {
                    Text(
                        "Location Manager",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) { TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        },
        colors =
            TopAppBarDefaults.topAppBarColors(
                containerColor =
                    if (isEditing) Color.Transparent else MaterialTheme.colorScheme.surface,
            ),
    )
}

/*
 * Renders one saved location as a card: a pin icon beside the place's label and its coordinate
 * line, then a wrapping row of four text buttons. The card holds no state. Each button only calls
 * the callback its caller passed in, so opening maps, sharing, editing and removal are all handled
 * outside this file. The tron flag switches icon and text colours between the tron palette and the
 * Material colour scheme, and it is also passed on to the card container.
 */
/**
 * Is private, so it is only used from within this file; the caller gives each of the four
 * callbacks separately so it can bind them to this location.
 */
@Composable
private fun LocationManagerPlaceCard(
    location: SavedLocation,
    tron: Boolean,
    onOpenMaps: () -> Unit,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
) {
    GlassmorphicCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(AppTokens.Spacing.md),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            TronIcon(
                Icons.Default.LocationOn,
                contentDescription = null,
                tint = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
                size = AppTokens.Icon.md,
            )
            Spacer(Modifier.width(AppTokens.Spacing.sm))
            // The weight of 1f gives the text column all the row width left after the icon and
            // spacer, so a long label wraps inside the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = location.label,
                    color = if (tron) TronText else MaterialTheme.colorScheme.onSurface,
                    fontSize = AppTokens.Type.titleSm,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(AppTokens.Spacing.xxs))
                // The coordinate text comes from LocationManagerValidation.coordinateLine, so any
                // change to how coordinates are shown belongs there.
                Text(
                    text = LocationManagerValidation.coordinateLine(location.latitude, location.longitude),
                    color = if (tron) TronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelMd,
                )
            }
        }
        Spacer(Modifier.height(AppTokens.Spacing.xs))
        // FlowRow moves buttons onto a new line when the card is too narrow, with the same xs gap
        // both across and down.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs),
        ) {
            // The buttons always appear in this order: maps, share, edit, remove.
            LocationManagerRowAction(Icons.Default.Map, "Open in maps", onOpenMaps)
            LocationManagerRowAction(Icons.Default.Share, "Share", onShare)
            LocationManagerRowAction(Icons.Default.Edit, "Edit", onEdit)
            LocationManagerRowAction(Icons.Default.Delete, "Remove", onRemove)
        }
    }
}

@Composable
private fun LocationManagerRowAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The minimum height keeps each action at least touchTargetMin tall even though its content is
    // small.
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = AppTokens.Spacing.touchTargetMin),
    ) {
        // The icon has no content description because the label text beside it already names the
        // action.
        TronIcon(icon, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.sm))
        Spacer(Modifier.width(AppTokens.Spacing.xs))
        Text(text = label, fontSize = AppTokens.Type.labelMd)
    }
}

/*
 * Builds the pieces of a saved-places screen and the actions that go with them. The empty state
 * and the pill button take colors, sizes and shapes from the app's theme tokens. When
 * WhoCallerThemeStyle.isTron() is true, the Tron colors replace the Material color scheme. The two
 * helpers start work outside the app: one hands a saved place to a maps app through a geo: intent,
 * and the other puts text on the clipboard. Neither helper throws to its caller, because each
 * failure is logged with SafeLog and shown to the user through TronConsoleNotifier.
 */
/**
 * The button's onClick is passed straight through, so the caller decides what saving the current
 * place actually does.
 */
@Composable
private fun LocationManagerEmptyState(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once per composition, this flag picks the icon glow and both text colors together, so
    // the empty state is never half-themed.
    val tron = WhoCallerThemeStyle.isTron()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = AppTokens.Spacing.md,
                vertical = AppTokens.Spacing.xl,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box is sized to the empty-state background token rather than the icon, which centers
        // the smaller xl icon inside a larger fixed area.
        Box(
            modifier = Modifier.size(AppTokens.Layout.emptyStateIconBg),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative, so it has no content description; the title below carries
            // the meaning for screen readers.
            TronIcon(
                Icons.Default.LocationOn,
                contentDescription = null,
                tint = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
                size = AppTokens.Icon.xl,
            )
        }
        Spacer(Modifier.height(AppTokens.Spacing.md))
        Text(
            text = "No places saved yet",
            color = if (tron) TronText else MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.titleSm,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(AppTokens.Spacing.xs))
        Text(
            text = "Save a place here and you can send it to anyone as an address " +
                "with a map, in a single tap.",
            color = if (tron) TronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.bodyMd,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(AppTokens.Spacing.md))
        // heightIn keeps the button at least the minimum touch-target height while still letting
        // it grow for larger font scales.
        Button(
            onClick = onClick,
            modifier = Modifier.heightIn(min = AppTokens.Spacing.touchTargetMin),
            shape = AppShape.pill,
        ) {
            Text("Save my current place")
        }
    }
}

/** A full-width pill button with an icon and a label. */
@Composable
private fun LocationManagerPrimaryButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth stretches the button to its parent, and the same minimum-height rule as the
    // empty-state button applies.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = AppTokens.Spacing.touchTargetMin),
        shape = AppShape.pill,
    ) {
        TronIcon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.sm),
        )
        Spacer(Modifier.width(AppTokens.Spacing.xs))
        Text(
            text = label,
            fontSize = AppTokens.Type.labelLg,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ----------------------------------------------------------------------------
// Opening the saved place in the phone's maps app.
// ----------------------------------------------------------------------------

/**
 * Opens a saved place in the phone's maps app through a geo: URI, with the
 * place's label as the query name.
 */
fun openInMaps(context: Context, place: SavedLocation) {
    // For example, latitude 51.5, longitude -0.12 and label "Home & Work" give
    // geo:51.5,-0.12?q=51.5,-0.12(Home%20%26%20Work). Uri.encode escapes the space and ampersand
    // so the label cannot split the query.
    val geoUri = Uri.parse(
        "geo:${place.latitude},${place.longitude}" +
            "?q=${place.latitude},${place.longitude}(${Uri.encode(place.label)})"
    )
    // startActivity throws when no installed app handles the intent; catching here keeps that from
    // crashing the screen.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, geoUri))
    } catch (e: Exception) {
        // No app could handle the geo: URI.
        SafeLog.w("LocationManager", "The maps app could not be opened", e)
        // The user sees the same message whatever the exception was, and only the log keeps the
        // real cause.
        TronConsoleNotifier.notify(context, "There is no maps app on this phone yet")
    }
}

// ----------------------------------------------------------------------------
// Small utilities.
// ----------------------------------------------------------------------------

/** Copies the given text to the clipboard under the given label, and leaves a note once it is copied. */
private fun copyToClipboard(context: Context, label: String, text: String) {
    try {
        // The safe cast plus elvis turns both a null service and an unexpected type into the same
        // user notice, so setPrimaryClip only runs on a real ClipboardManager.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
            as? ClipboardManager ?: run {
            TronConsoleNotifier.notify(
                context,
                "This phone will not let WhoCaller copy that yet"
            )
            // Because run is inline, this return leaves copyToClipboard itself, not just the
            // lambda.
            return
        }
        // The label argument describes the clip to the system; only the text is what gets pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        TronConsoleNotifier.notify(context, "$label is copied \u2014 paste it into any chat")
    } catch (e: Exception) {
        // Any failure while setting the clip is logged and reported with a retry hint, and nothing
        // is rethrown.
        SafeLog.w("LocationManager", "The place could not be copied", e)
        TronConsoleNotifier.notify(
            context,
            "This place could not be copied just now. Please try again."
        )
    }
}

/*
 * Draws a stateless editor form for one saved place: every value comes in as a parameter, and
 * every edit or tap goes back out through a callback, so the caller owns all state and recomposes
 * the form with new values. The text fields sit inside a glassmorphic card drawn by
 * LocationManagerEditorCardContent. Below the card are the Home/Work preset buttons, a hint line,
 * "Use current location", Save and Cancel. While busy is true, the presets and Save are disabled,
 * but "Use current location" and Cancel stay enabled.
 */
/**
 * paddingValues is applied to the outer Box, so callers pass the insets the form must keep clear
 * of.
 */
@Composable
private fun LocationManagerEditorContent(
    tronText: Boolean,
    isNewPlace: Boolean,
    placeName: String,
    onNameChange: (String) -> Unit,
    categoryName: String?,
    onPresetSelected: (String) -> Unit,
    homeLabel: String,
    workLabel: String,
    onHomeChange: (String) -> Unit,
    onWorkChange: (String) -> Unit,
    busy: Boolean,
    onUseCurrent: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    paddingValues: PaddingValues,
) {
    // The column is capped at 840dp, so on wide screens TopCenter centres it horizontally and pins
    // it to the top instead of stretching it.
    Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.TopCenter) {
        // imePadding comes after verticalScroll, so the keyboard height is added inside the
        // scrolling content, and the bottom buttons can still be scrolled into view while typing.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 840.dp)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = AppTokens.Spacing.screenH),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Card.gap),
        ) {
            // Leaves a small gap above the card, on top of the spacedBy gap the column puts
            // between its children.
            Spacer(Modifier.height(AppTokens.Spacing.sm))

            GlassmorphicCard(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShape.card,
                contentPadding = PaddingValues(
                    horizontal = AppTokens.Card.paddingH,
                    vertical = AppTokens.Card.paddingV,
                ),
            ) {
                // The card's content lambda receiver is forwarded as scope, and the name and
                // category values go down alongside the Home and Work labels.
                LocationManagerEditorCardContent(
                    tronText = tronText,
                    homeLabel = homeLabel,
                    onHomeChange = onHomeChange,
                    workLabel = workLabel,
                    placeName = placeName,
                    onWorkChange = onWorkChange,
                    categoryName = categoryName,
                    onNameChange = onNameChange,
                    scope = this,
                )
            }

            // Both presets use weight(1f), so they split the row equally after the sm spacing is
            // taken out.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the literal string "Home" is passed up, and the caller decides what
                // choosing a preset does.
                OutlinedButton(
                    onClick = { onPresetSelected("Home") },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = AppTokens.Spacing.touchTargetMin),
                    enabled = !busy,
                    shape = AppShape.pill,
                ) {
                    Text("Home")
                }
                OutlinedButton(
                    onClick = { onPresetSelected("Work") },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = AppTokens.Spacing.touchTargetMin),
                    enabled = !busy,
                    shape = AppShape.pill,
                ) {
                    Text("Work")
                }
            }

            // The colour switches to TronTextBody whenever TronText is true, and uses the theme's
            // onSurfaceVariant otherwise.
            Text(
                "Home and Work fill in the place you are standing in right now.",
                fontSize = AppTokens.Type.labelSm,
                color = if (tronText) TronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // This button has no enabled check, so it stays tappable even while busy is true.
            OutlinedButton(
                onClick = onUseCurrent,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppTokens.Spacing.touchTargetMin),
                shape = AppShape.pill,
            ) {
                Text("Use current location")
            }

            // Save is disabled whenever busy is true, so it cannot fire onSave again until the
            // caller clears busy.
            Button(
                onClick = onSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppTokens.Spacing.touchTargetMin),
                enabled = !busy,
                shape = AppShape.pill,
            ) {
                // isNewPlace only changes the label here, and onSave is the same callback for a
                // new place and an edit.
                Text(
                    if (isNewPlace) "Save this place" else "Save the changes",
                    fontSize = AppTokens.Type.labelLg,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // Cancel has no enabled check and is always tappable, even while busy.
            TextButton(
                onClick = onCancel,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppTokens.Spacing.touchTargetMin),
            ) {
                Text("Cancel")
            }

            // Trailing space below Cancel, so the last button does not end flush with the bottom
            // of the scroll area.
            Spacer(Modifier.height(AppTokens.Spacing.xl))
        }
    }
}

// Editor card content: place name, latitude/longitude fields and an optional error line.
@Composable
private fun ColumnScope.LocationManagerEditorFields(
    tron: Boolean,
    draftLabel: String,
    onDraftLabelChange: (String) -> Unit,
    draftError: String?,
    latText: String,
    onLatChange: (String) -> Unit,
    lonText: String,
    onLonChange: (String) -> Unit,
) {
    // The title uses TronText when tron is true and the theme's onSurface colour otherwise.
    Text(
        text = "Name the place",
        color = if (tron) TronText else MaterialTheme.colorScheme.onSurface,
        fontSize = AppTokens.Type.titleSm,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(AppTokens.Spacing.sm))
    // The caller owns the name text, so this field shows only what the caller passes back after
    // each onDraftLabelChange. Long names can wrap to two lines.
    androidx.compose.material3.OutlinedTextField(
        value = draftLabel,
        onValueChange = onDraftLabelChange,
        label = { Text("Location name") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = false,
        maxLines = 2,
    )
    Spacer(Modifier.height(AppTokens.Spacing.md))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Both coordinate fields use weight(1f), so they split the row width equally after the sm
        // gap. The Decimal keyboard is only a hint, so the caller receives raw strings and must
        // parse them.
        androidx.compose.material3.OutlinedTextField(
            value = latText,
            onValueChange = onLatChange,
            label = { Text("Latitude") },
            modifier = Modifier.weight(1f),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        androidx.compose.material3.OutlinedTextField(
            value = lonText,
            onValueChange = onLonChange,
            label = { Text("Longitude") },
            modifier = Modifier.weight(1f),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
    // The spacer and error text appear only when draftError is non-null. An empty string still
    // shows the spacer.
    draftError?.let {
        Spacer(Modifier.height(AppTokens.Spacing.sm))
        Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppTokens.Type.labelMd)
    }
}

private fun setPlaces(state: MutableState<List<SavedLocation>>, value: List<SavedLocation>) { state.value = value }

private fun setPlaceBeingEdited(state: MutableState<SavedLocation?>, value: SavedLocation?) { state.value = value }

private fun setLabelInput(state: MutableState<String>, value: String) { state.value = value }

private fun setLatitudeInput(state: MutableState<String>, value: String) { state.value = value }

private fun setLongitudeInput(state: MutableState<String>, value: String) { state.value = value }

private fun setFormProblem(state: MutableState<String?>, value: String?) { state.value = value }

/** The editor card's body: the name and coordinate fields, with the form problem under them. */
@Composable
private fun LocationManagerEditorCardContent(
    tronText: Boolean,
    homeLabel: String,
    onHomeChange: (String) -> Unit,
    workLabel: String,
    placeName: String,
    onWorkChange: (String) -> Unit,
    categoryName: String?,
    onNameChange: (String) -> Unit,
    scope: ColumnScope,
) {
    with(scope) {
        LocationManagerEditorFields(tronText, placeName, onNameChange, categoryName, homeLabel, onHomeChange, workLabel, onWorkChange)
    }
}

/**
 * The saved-places screen: the list of places kept by LocationManagerStore, each of which can be
 * opened in maps, shared, edited or removed, and an editor for adding or changing one. All state
 * sits in the holders below and the helpers above read and write it. A place is handed to
 * [onShareLocation] when given, otherwise copied to the clipboard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhoCallerLocationManagerScreen(
    onClose: () -> Unit = {},
    onShareLocation: ((String, Double, Double) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tron = WhoCallerThemeStyle.isTron()
    val places = remember { mutableStateOf<List<SavedLocation>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val isEditorOpen = remember { mutableStateOf(false) }
    val placeBeingEdited = remember { mutableStateOf<SavedLocation?>(null) }
    val labelInput = remember { mutableStateOf("") }
    val latitudeInput = remember { mutableStateOf("") }
    val longitudeInput = remember { mutableStateOf("") }
    val formProblem = remember { mutableStateOf<String?>(null) }
    val isWorking = remember { mutableStateOf(false) }
    val placeToRemove = remember { mutableStateOf<SavedLocation?>(null) }

    val mapsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handlePickedPlace(context, latitudeInput, longitudeInput, formProblem, result)
    }

    LaunchedEffect(Unit) {
        setPlaces(places, LocationManagerStore.locations(context))
        isLoading.value = false
    }

    val back = { onBackClicked(onClose, isEditorOpen, placeBeingEdited, labelInput, latitudeInput, longitudeInput, formProblem) }
    BackHandler(onBack = back)

    Scaffold(
        containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface,
        topBar = { LocationManagerTopBar(isEditing = tron, onBack = back) },
    ) { paddingValues ->
        if (getIsEditorOpen(isEditorOpen)) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f)) {
                    LocationManagerEditorContent(
                        tronText = tron,
                        isNewPlace = getPlaceBeingEdited(placeBeingEdited) == null,
                        placeName = getLabelInput(labelInput),
                        onNameChange = { setLabelInput(labelInput, it) },
                        categoryName = getFormProblem(formProblem),
                        onPresetSelected = { useCurrentPlaceAs(scope, context, isWorking, labelInput, latitudeInput, longitudeInput, formProblem, it) },
                        homeLabel = getLatitudeInput(latitudeInput),
                        workLabel = getLongitudeInput(longitudeInput),
                        onHomeChange = { setLatitudeInput(latitudeInput, it) },
                        onWorkChange = { setLongitudeInput(longitudeInput, it) },
                        busy = getIsWorking(isWorking),
                        onUseCurrent = {
                            val label = getLabelInput(labelInput).trim().ifEmpty { "My place" }
                            useCurrentPlaceAs(scope, context, isWorking, labelInput, latitudeInput, longitudeInput, formProblem, label)
                        },
                        onSave = {
                            savePlace(context, scope, labelInput, latitudeInput, longitudeInput, formProblem, placeBeingEdited, isWorking, places, isEditorOpen)
                        },
                        onCancel = { closeEditor(isEditorOpen, placeBeingEdited, labelInput, latitudeInput, longitudeInput, formProblem) },
                        paddingValues = paddingValues,
                    )
                }
                OutlinedButton(
                    onClick = { chooseOnMap(context, mapsLauncher, labelInput, latitudeInput, longitudeInput) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = AppTokens.Spacing.screenH, vertical = AppTokens.Spacing.sm),
                    shape = AppShape.pill,
                    content = chooseOnMapChipLambda,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = AppTokens.Spacing.screenH),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Card.gap),
            ) {
                when {
                    isLoading.value -> item(content = loadingItemLambda)
                    getPlaces(places).isEmpty() -> item {
                        LocationManagerEmptyState({
                            openEditor(placeBeingEdited, isEditorOpen, labelInput, latitudeInput, longitudeInput, formProblem, null)
                            useCurrentPlaceAs(scope, context, isWorking, labelInput, latitudeInput, longitudeInput, formProblem, "My place")
                        })
                    }
                    else -> {
                        items(getPlaces(places), key = { it.id }) { place ->
                            LocationManagerPlaceCard(
                                location = place,
                                tron = tron,
                                onOpenMaps = { openInMaps(context, place) },
                                onShare = { sharePlace(onShareLocation, context, place) },
                                onEdit = { openEditor(placeBeingEdited, isEditorOpen, labelInput, latitudeInput, longitudeInput, formProblem, place) },
                                onRemove = { placeToRemove.value = place },
                            )
                        }
                        item {
                            LocationManagerPrimaryButton("Add a place", Icons.Default.Add, {
                                openEditor(placeBeingEdited, isEditorOpen, labelInput, latitudeInput, longitudeInput, formProblem, null)
                            })
                        }
                    }
                }
            }
        }
    }

    // Removing asks first; keeping the place only closes the question.
    placeToRemove.value?.let { place ->
        TronConsoleAlertDialog(
            onDismissRequest = { placeToRemove.value = null },
            icon = deleteIconLambda,
            title = takeOffTitleLambda,
            text = takeOffMessageLambda,
            confirmButton = {
                TextButton(onClick = {
                    placeToRemove.value = null
                    removePlace(scope, context, places, place)
                }, content = takeItOffLabelLambda)
            },
            dismissButton = { TextButton(onClick = { placeToRemove.value = null }, content = keepItLabelLambda) },
        )
    }
}
