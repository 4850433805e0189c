/*
 * Holds one call record; channel defaults to the WhatsApp tag from WhatsAppCallChannel, and
 * isSynced starts false.
 */
package com.example.data.model

data class WhatsAppCallEntity(
    val id: Long = 0,
    val callerName: String,
    val phone: String = "",
    val callType: String,
    val isVideo: Boolean = false,
    val durationSeconds: Int = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val isSynced: Boolean = false,
    val channel: String = WhatsAppCallChannel.WHATSAPP
)
