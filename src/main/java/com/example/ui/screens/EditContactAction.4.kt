/*
 * Returns a callback that sets editingContactTarget to a contact and copies that contact's name
 * into editNameInput.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

private fun EditContactAction(
    editingContactTarget: MutableState<CallerEntity?>,
    editNameInput: MutableState<String>,
): (CallerEntity) -> Unit {
    return { c: CallerEntity ->
        editingContactTarget.value = c
        // Without this line, editNameInput would keep whatever text an earlier edit left in it.
        editNameInput.value = c.name
    }
}
