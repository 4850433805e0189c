/*
 * Holds the settings for sending mail through an external API. Its defaults are mostly empty
 * strings and a disconnected state.
 */
package com.example.util

data class EmailApiConfig(
    val provider: EmailApiProvider = EmailApiProvider.SENDGRID,
    val apiKey: String = "",
    val fromEmail: String = "",
    val fromName: String = "WhoCaller Business",
    val replyToEmail: String = "",
    val apiEndpoint: String = "",
    val isConnected: Boolean = false,
)
