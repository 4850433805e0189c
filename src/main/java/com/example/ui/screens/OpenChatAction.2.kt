/*
 * Binds one enquiry to a chat callback, passing its phone and then its name on each invoke.
 */
package com.example.ui.screens

import com.example.data.model.EnquiryEntity

internal class OpenChatAction(
    private val onOpenChat: (String, String) -> Unit,
    private val enquiry: EnquiryEntity
) : () -> Unit {
    override fun invoke() = onOpenChat(enquiry.phone, enquiry.name)
}
