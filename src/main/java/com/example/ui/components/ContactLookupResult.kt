/*
 * Writes a single-contact lookup outcome into the shared dialog state, replacing whatever it held;
 * the cleaned query is carried into both Found and NotFound.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

/** A phonebook hit becomes the countdown state; a miss, the not-found view. */
internal suspend fun applyContactLookup(
    spokenNumber: CallerEntity?,
    cleanQuery: String,
    uiState: MutableState<VoiceSearchUiState>,
) {
    uiState.value =
        if (spokenNumber != null) {
            VoiceSearchUiState.Found(spokenNumber, cleanQuery)
        } else {
            VoiceSearchUiState.NotFound(cleanQuery)
        }
}
