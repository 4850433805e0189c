/*
 * Turns a contact click into a requestDeleteContact call, passing the shared pending delete state
 * along with the clicked contact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

class RequestDeleteClick(
    private val pendingDeleteSingleContact: MutableState<CallerEntity?>
) : (CallerEntity) -> Unit {
    override fun invoke(contact: CallerEntity) {
        requestDeleteContact(pendingDeleteSingleContact, contact)
    }
}

/** Marks [contact] as the one waiting for delete confirmation; the confirm dialog reads the state. */
private fun requestDeleteContact(pendingDeleteContact: MutableState<CallerEntity?>, contact: CallerEntity) {
    pendingDeleteContact.value = contact
}

/** requestDeleteContact as a one-argument callback with [pendingDeleteContact] already bound. */
private fun RequestDeleteContactAction(pendingDeleteContact: MutableState<CallerEntity?>): (CallerEntity) -> Unit {
    return { contactToRemove: CallerEntity -> requestDeleteContact(pendingDeleteContact, contactToRemove) }
}
