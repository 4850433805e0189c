/*
 * Binds one contact to a delete callback, giving a parameterless handler that passes the whole
 * contact entity.
 */
package com.example.ui.screens

import com.example.data.model.NetworkingContactEntity

internal class DeleteContactAction(
    private val onDeleteContact: (NetworkingContactEntity) -> Unit,
    private val contact: NetworkingContactEntity,
) : () -> Unit {
    override fun invoke() {
        onDeleteContact(contact)
    }
}
