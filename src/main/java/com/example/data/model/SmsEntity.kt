/*
 * Immutable value describing one text message.
 */
package com.example.data.model

/**
 * Unset timestamps take the construction time in epoch milliseconds; simSlot defaults to 1.
 */
data class SmsEntity(
    val id: Long = 0,
    val address: String, // Phone number
    val body: String,     // SMS content
    val timestamp: Long = System.currentTimeMillis(),
    val isIncoming: Boolean = true,
    val isRead: Boolean = true,
    val senderName: String? = null,
    val simSlot: Int = 1
)
