/*
 * Holds one WhatsApp Business message record, defaulting to an outgoing, sent message.
 */
package com.example.data.model

/**
 * Defaults are evaluated for each new instance, so every message gets the current time unless a
 * timestamp is passed.
 */
data class WhatsAppBusinessMessageEntity(
    val id: Long = 0,
    val wamid: String = "", // WhatsApp Message ID
    val phoneNumber: String, // Recipient or Sender
    val contactName: String = "",
    val messageBody: String,
    val direction: BusinessMessageDirection = BusinessMessageDirection.OUTGOING,
    val status: BusinessMessageStatus = BusinessMessageStatus.SENT,
    val timestamp: Long = System.currentTimeMillis(),
    val templateName: String = "",
    val mediaUrl: String = "",
    val channel: String = "WHATSAPP_API"
)
