/*
 * Moves one notes template up a place. It sets the shared interaction flag, swaps the template
 * with its predecessor in a copy of the list, then saves that order in a coroutine.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ManageNotesTemplatesMoveUpAction(
    private val idx: Int,
    private val templates: List<String>,
    private val template: String,
    private val scope: CoroutineScope,
    private val hasInteracted: MutableState<Boolean>,
    private val userPrefs: UserPreferencesRepository
) : Function0<Unit> {
    public override fun invoke() {
        hasInteracted.value = true
        // At idx 0 nothing is saved, though the flag is still set.
        if (idx > 0) {
            // Swap with the previous template and persist the new order.
            val mutable = templates.toMutableList()
            val temp = mutable[idx - 1]
            // For [A, B, C] with idx 2, this gives [A, C, B].
            mutable[idx - 1] = template
            mutable[idx] = temp
            scope.launch {
                userPrefs.setNotesTemplatesOrder(mutable)
            }
        }
    }
}
