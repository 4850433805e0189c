/*
 * A plain value record whose equality compares all five fields.
 */
package com.example.ui.screens

data class WhatsAppDirectRecentItem(
    val phone: String,
    val countryCode: String,
    val lastMessage: String,
    val timestamp: Long,
    val isBusiness: Boolean,
)
