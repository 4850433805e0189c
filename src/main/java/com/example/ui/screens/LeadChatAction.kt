/*
 * Click handler that calls onOpenChat with the lead's phone first and its name second.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class LeadChatAction(
    private val onOpenChat: (String, String) -> Unit,
    private val lead: BusinessContactEntity
) : () -> Unit {
    override fun invoke() {
        onOpenChat(lead.phone, lead.name)
    }
}
