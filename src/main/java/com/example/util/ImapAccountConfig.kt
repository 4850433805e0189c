/*
 * Holds the settings for an incoming mail account and its SMTP pair, as an immutable value.
 * Defaults use SSL on ports 993 and 465 and a 15-minute sync, and changes are made with copy().
 */
package com.example.util

data class ImapAccountConfig(
    val protocol: MailProtocol = MailProtocol.IMAP,
    val host: String = "imap.gmail.com",
    val port: Int = 993,
    val username: String = "",
    val password: String = "",
    val useSsl: Boolean = true,
    val syncIntervalMinutes: Int = 15,
    val isConnected: Boolean = false,
    val lastSyncTimestamp: Long = 0L,
    val folder: String = "INBOX",
    val smtpHost: String = "smtp.gmail.com",
    val smtpPort: Int = 465,
    val smtpUsername: String = "",
    val smtpPassword: String = "",
    val smtpUseSsl: Boolean = true,
    val isSmtpConnected: Boolean = false
)
