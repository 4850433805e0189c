/*
 * Binds one contact to an edit callback so it can be passed as a parameterless click handler.
 */
package com.example.ui.screens

import com.example.data.model.NetworkingContactEntity

internal class EditContactAction(
    private val onEditContact: (NetworkingContactEntity) -> Unit,
    private val contact: NetworkingContactEntity,
) : () -> Unit {
    override fun invoke() {
        onEditContact(contact)
    }
}
