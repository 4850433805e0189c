/*
 * A no-argument handler that forwards the contact's phone and then its name to onOpenChat.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

internal class OpenChatAction(
    private val onOpenChat: (String, String) -> Unit,
    private val contact: BusinessContactEntity
) : Function0<Unit> {
    override fun invoke() {
        onOpenChat(contact.phone, contact.name)
    }
}
