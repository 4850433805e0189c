/*
 * Turns requestDeleteContact into a one-argument callback with pendingDeleteContact already bound,
 * so callers pass only the contact to remove.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

private fun RequestDeleteContactAction(pendingDeleteContact: MutableState<CallerEntity?>): (CallerEntity) -> Unit {
    return { contactToRemove: CallerEntity -> requestDeleteContact(pendingDeleteContact, contactToRemove) }
}
