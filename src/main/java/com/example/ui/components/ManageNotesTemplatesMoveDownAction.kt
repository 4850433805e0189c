/*
 * Moves one notes template down a place. It sets the shared interaction flag, swaps the template
 * with its successor in a copy of the list, then saves that order in a coroutine.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ManageNotesTemplatesMoveDownAction(
    private val idx: Int,
    private val templates: List<String>,
    private val template: String,
    private val scope: CoroutineScope,
    private val hasInteracted: MutableState<Boolean>,
    private val userPrefs: UserPreferencesRepository
) : Function0<Unit> {
    public override fun invoke() {
        hasInteracted.value = true
        // On the last index nothing is saved; for example, a size of 3 allows only idx 0 and 1.
        if (idx < templates.size - 1) {
            // Swap with the next template and persist the new order.
            val mutable = templates.toMutableList()
            val temp = mutable[idx + 1]
            // The template is written here, not mutable[idx], so it must be the entry at idx.
            mutable[idx + 1] = template
            mutable[idx] = temp
            scope.launch {
                userPrefs.setNotesTemplatesOrder(mutable)
            }
        }
    }
}
