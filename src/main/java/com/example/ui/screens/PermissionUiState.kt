package com.example.ui.screens

/** The UI states a toggle shows. */
enum class PermissionUiState { ON, NOT_ALLOWED, SETTINGS }
