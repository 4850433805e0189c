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
