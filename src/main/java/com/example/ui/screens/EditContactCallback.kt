/*
 * Starts contact editing: invoking it with a contact stores it as the edit target and prefills the
 * name input.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CallerEntity

internal class EditContactCallback(
    private val editingContactTarget: MutableState<CallerEntity?>,
    private val editNameInput: MutableState<String>
) : (CallerEntity) -> Unit {
    override fun invoke(contact: CallerEntity) {
        editingContactTarget.value = contact
        editNameInput.value = contact.name
    }
}
