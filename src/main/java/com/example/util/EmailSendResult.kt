/*
 * Outcome of one send: a success flag, with an optional message id or error text.
 */
package com.example.util

data class EmailSendResult(
    val isSuccess: Boolean,
    val messageId: String? = null,
    val errorMessage: String? = null
)
