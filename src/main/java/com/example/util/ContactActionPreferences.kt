package com.example.util

/** Per-device toggles that decide which contact action pills are shown. */
data class ContactActionPreferences(
    val actionBarEnabled: Boolean = true,
    val lookupEnabled: Boolean = true,
    val copyEnabled: Boolean = true,
    val whatsAppEnabled: Boolean = true,
    val notesEnabled: Boolean = true,
    val ratingsEnabled: Boolean = true,
    val tagsEnabled: Boolean = true,
    val quickActionsEnabled: Boolean = true,
    val favoritesEnabled: Boolean = true,
    val pinEnabled: Boolean = true,
    val filesVaultEnabled: Boolean = true,
    val googleMeetEnabled: Boolean = true,
    val followUpEnabled: Boolean = true,
    val workModeEnabled: Boolean = false,
    val workAgreementGiven: Boolean = false,
)
