package com.example.ui.screens

/**
 * Model for the Chat recipient picker, carrying a pre-formatted subtitle.
 */
internal data class ChatRecipientItem(
    val id: String,
    val name: String,
    val phone: String,
    val subtitle: String,
    val isStaff: Boolean = false,
    val isLead: Boolean = false,
    val badge: String = ""
)
