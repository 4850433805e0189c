/*
 * Captures a call-log row so a chat callback later receives its phone, then its name.
 */
package com.example.ui.screens

import com.example.data.model.StaffCallLogEntity

private class OpenChatAction(
    private val onOpenChat: (String, String) -> Unit,
    private val log: StaffCallLogEntity
) : () -> Unit {
    override fun invoke() {
        onOpenChat(log.customerPhone, log.customerName)
    }
}
