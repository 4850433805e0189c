/*
 * Binds a contact to a chat callback, and invoking it passes the phone and the nullable name.
 */
package com.example.ui.screens

import com.example.data.model.NetworkingContactEntity

internal class OpenChatAction(
    private val onOpenChat: (String, String?) -> Unit,
    private val contact: NetworkingContactEntity,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(contact.phone, contact.name)
    }
}
