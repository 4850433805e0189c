/*
 * Describes each supported web account: its start page, the domain its browser may stay on, a
 * short label, a colour and whether a desktop agent is needed. Only WhatsApp is defined.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * WhatsApp Web account and its app colour.
 */
enum class SocialPlatform(
    val displayName: String,
    val initialUrl: String,
    val allowedDomain: String,
    val iconEmoji: String,
    val brandColor: Color,
    val requiresDesktopAgent: Boolean,
    val isParallelInstance: Boolean = false
) {
    WHATSAPP(
        displayName = "WhatsApp Web (Account 1)",
        initialUrl = "https://web.whatsapp.com/",
        allowedDomain = "whatsapp.com",
        iconEmoji = "WA",
        brandColor = Color(0xFF25D366),
        requiresDesktopAgent = true
    )
}
