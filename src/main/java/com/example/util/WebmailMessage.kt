package com.example.util

/**
 * One email in the mailbox.
 */
data class WebmailMessage(
    val id: String,
    val subject: String,
    val sender: String,
    val recipient: String,
    val timestamp: Long,
    val body: String,
    val folder: String = "INBOX",
    val isRead: Boolean = false,
    /** True when the message has attachments. */
    val hasAttachments: Boolean = false,
    /** The message priority, NORMAL by default. */
    val priority: String = "NORMAL"
)
