package com.example.data.model

// What is known about a caller, keyed by phone number
data class CallerEntity(
    val phone: String,
    val name: String,
    val isSpam: Boolean = false,
    val spamCategory: String? = null,
    val spamCount: Int = 0,
    val isVerified: Boolean = false,
    val tag: String = "",
    val location: String = "Unknown Location",
    val carrier: String = "Mobile Carrier",
    val avatarUrl: String? = null,
    val isContact: Boolean = false,
    val isFavorite: Boolean = false,
    val favoriteOrder: Int = 0,
    val notes: String = "",
    val isBlocked: Boolean = false,
    val rating: Float = 0f,
    val ratingsCount: Int = 0,
    val totalCallsCount: Int = 0,
    val spamScore: Int = 0,
    val spamCategoryId: String? = null,
    val verdictVersion: String? = null,
    val cacheTtlSeconds: Long? = null
)
