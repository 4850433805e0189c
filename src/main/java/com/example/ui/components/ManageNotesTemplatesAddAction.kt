/*
 * Appends a trimmed template to the end of the list, saves the new order and clears the input
 * field.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.repository.UserPreferencesRepository

private class ManageNotesTemplatesAddAction(
    private val templates: List<String>,
    private val trimmed: String,
    private val userPrefs: UserPreferencesRepository,
    private val newTemplateInput: MutableState<String>
) {
    suspend fun invoke() {
        val updated = templates + trimmed
        userPrefs.setNotesTemplatesOrder(updated)
        // The input clears only after the save returns.
        newTemplateInput.value = ""
    }
}
