/*
 * Immutable record of one chat message; createdAt defaults to the time of construction and status
 * to SENT unless given.
 */
package com.example.data.model

data class PersonalChatMessageEntity(
    val id: Long = 0,
    val senderPhone: String,
    val recipientPhone: String,
    val peerPhone: String,
    val senderName: String = "",
    val messageText: String,
    val isIncoming: Boolean = false,
    val status: String = "SENT",
    val createdAt: Long = System.currentTimeMillis()
)
