/*
 * Binds one contact to an edit callback so it can be passed as a parameterless click handler.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.data.model.NetworkingContactEntity

internal class EditContactAction(
    private val onEditContact: (NetworkingContactEntity) -> Unit,
    private val contact: NetworkingContactEntity,
) : () -> Unit {
    override fun invoke() {
        onEditContact(contact)
    }
}

/*
 * Returns a callback that sets editingContactTarget to a contact and copies that contact's name
 * into editNameInput.
 */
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
