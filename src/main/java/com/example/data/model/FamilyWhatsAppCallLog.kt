/*
 * One WhatsApp or WhatsApp Business call from a child's phone as the family circle shows it to a
 * parent: who it was with, its kind and length, when it happened and when it reached the circle.
 */
package com.example.data.model

/**
 * @param childId the child's member id in the circle
 * @param childUid the child's phone
 * @param source the app it came from, one of the [WhatsAppCallChannel] names
 */
data class FamilyWhatsAppCallLog(
    val id: Long = 0L,
    val childId: String = "",
    val childUid: String = "",
    val contactName: String,
    val contactPhone: String = "",
    val callType: String,
    val isVideo: Boolean = false,
    val durationSeconds: Int = 0,
    val timestamp: Long,
    val syncedAt: Long = timestamp,
    val source: String = WhatsAppCallChannel.WHATSAPP,
)
