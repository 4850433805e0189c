package com.example.util

/**
 * Result of a send attempt. Carries an optional [wamid] and an optional [errorMessage].
 */
data class WhatsAppSendResult(
    val isSuccess: Boolean,
    val wamid: String? = null,
    val errorMessage: String? = null,
)
