/*
 * Names SMS filter categories; INBOX is labelled All rather than Inbox.
 */
package com.example.ui.screens

enum class SmsCategory(val label: String) {
    INBOX("All"), PERSONAL("Personal"), TRANSACTIONS("Transactions"), OTP("OTPs"), SPAM("Spam")
}
