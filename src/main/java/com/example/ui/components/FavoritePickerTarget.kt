package com.example.ui.components

// The contact a picker session is currently classifying, plus the name to show
// while asking.
data class FavoritePickerTarget(
    val phone: String,
    val displayName: String,
)
