/*
 * Returns a no-argument callback that sets activeTagContact to the bound contact's phone, name and
 * tag, in that order.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

private fun TagContactAction(
    activeTagContact: MutableState<Triple<String, String, String>?>,
    contact: CallerEntity,
): () -> Unit {
    return { activeTagContact.value = Triple(contact.phone, contact.name, contact.tag) }
}
