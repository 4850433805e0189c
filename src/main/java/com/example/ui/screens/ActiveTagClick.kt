/*
 * Click handler that sets the active tag state to the captured contact's phone, name and tag, in
 * that order.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

class ActiveTagClick(
    private val contact: CallerEntity,
    private val activeTagContact: MutableState<Triple<String, String, String>?>
) : () -> Unit {
    override fun invoke() {
        activeTagContact.value = Triple(contact.phone, contact.name, contact.tag)
    }
}
