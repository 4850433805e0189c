/*
 * Groups one contact's call logs under a key and a display name.
 */
package com.example.ui.screens

import com.example.data.model.FamilyWhatsAppCallLog

private data class WhatsAppConversation(
    val key: String,
    val displayName: String,
    val calls: List<FamilyWhatsAppCallLog>,
) {
    /**
     * An empty calls list gives 0.
     */
    val latestTimestamp: Long
        get() = calls.maxOfOrNull { it.timestamp } ?: 0L
}
