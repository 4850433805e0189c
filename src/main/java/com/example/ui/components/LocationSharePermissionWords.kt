package com.example.ui.components

/**
 * The words that go with one stage of the permission flow.
 */
data class LocationSharePermissionWords(
    val headline: String,
    val body: String,
    val primaryAction: String?,
    val secondaryAction: String?
)
