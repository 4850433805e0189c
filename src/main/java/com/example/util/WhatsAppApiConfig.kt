package com.example.util

/**
 * WhatsApp Business API credentials.
 */
data class WhatsAppApiConfig(
    val phoneNumberId: String = "",
    val wabaId: String = "",
    val accessToken: String = "",
    val apiVersion: String = "v20.0",
    val webhookVerifyToken: String = "",
    val isConnected: Boolean = false
)
