/*
 * Immutable rating and comment tied to one phone number, defaulting to an unverified author and
 * the construction time.
 */
package com.example.data.model

data class PhoneCommentEntity(
    val id: Long = 0,
    val phone: String, // Linked phone number
    val rating: Float,
    val comment: String,
    val authorName: String = "Community User",
    val timestamp: Long = System.currentTimeMillis(),
    val isVerifiedUser: Boolean = false
)
