/*
 * Binds a contact to a call callback, and invoking it passes only the contact's phone number.
 */
package com.example.ui.screens

import com.example.data.model.NetworkingContactEntity

internal class DirectCallAction(
    private val onDirectCall: (String) -> Unit,
    private val contact: NetworkingContactEntity,
) : () -> Unit {
    override fun invoke() {
        onDirectCall(contact.phone)
    }
}
