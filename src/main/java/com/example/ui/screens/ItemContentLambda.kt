/*
 * Draws the card for one saved place, chosen by its list index, and wires the card's actions to
 * shared state and helpers. Each callback captures that place, so a card's actions always apply to
 * its own entry. Edit and remove only change the MutableState holders passed in, which makes any
 * composable reading them recompose.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.util.SavedLocation
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

class ItemContentLambda(
    private val items: List<SavedLocation>,
    private val context: Context,
    private val onShareLocation: Function3<String, Double, Double, Unit>,
    private val placeBeingEdited: MutableState<SavedLocation?>,
    private val isEditorOpen: MutableState<Boolean>,
    private val labelInput: MutableState<String>,
    private val latitudeInput: MutableState<String>,
    private val longitudeInput: MutableState<String>,
    private val formProblem: MutableState<String?>,
    private val placeToRemove: MutableState<SavedLocation?>,
) : Lambda<Unit>(4) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexes items directly, so index must be below items.size.
        val place = items[index]
        // Remove only stores the place in placeToRemove and deletes nothing. Edit hands every form
        // holder, together with this place, to openEditor.
        LocationManagerPlaceCard(
            place = place,
            onOpenInMaps = { openInMaps(context, place) },
            onShareLink = { sharePlace(onShareLocation, context, place) },
            onEdit = {
                openEditor(
                    placeBeingEdited = placeBeingEdited,
                    isEditorOpen = isEditorOpen,
                    labelInput = labelInput,
                    latitudeInput = latitudeInput,
                    longitudeInput = longitudeInput,
                    formProblem = formProblem,
                    place = place,
                )
            },
            onRemove = { placeToRemove.value = place },
        )
    }
}
