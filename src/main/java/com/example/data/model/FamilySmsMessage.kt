/*
 * One text message from a child's phone as the family circle shows it to a parent: the other
 * party, the text and its direction, when it was sent and when it reached the circle.
 */
package com.example.data.model

/**
 * @param childId the child's member id in the circle
 * @param childUid the child's phone
 */
data class FamilySmsMessage(
    val id: Long = 0L,
    val childId: String = "",
    val childUid: String = "",
    val contactName: String,
    val contactPhone: String = "",
    val body: String,
    val isOutgoing: Boolean = false,
    val timestamp: Long,
    val syncedAt: Long = timestamp,
)
