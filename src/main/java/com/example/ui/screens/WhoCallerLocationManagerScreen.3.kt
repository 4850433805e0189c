/*
 * Keeps a list of named places, each with a label, a latitude and a longitude, and edits it
 * through Compose state holders that the caller creates and passes in. openEditor fills the editor
 * fields from a place, or clears them for a new one. savePlace checks those fields with
 * LocationManagerValidation, writes the place to LocationManagerStore inside a coroutine, reloads
 * the list, and then calls closeEditor to reset the fields. removePlace and sharePlace act on one
 * place each, and handlePickedPlace copies a point returned by a maps activity into the coordinate
 * fields. Store failures are logged and reported in a note, and the shown list stays as it was.
 */
package com.example.ui.screens

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.ConsoleNote
import com.example.ui.components.TronConsoleNotifier
import com.example.util.LocationManagerStore
import com.example.util.LocationShareHelper
import com.example.util.SafeLog
import com.example.util.SavedLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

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
            color = TronTextPrimary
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
    TronConsoleNotifier.notify(context, "${place.label} is copied \u2014 paste it into any chat")
}
