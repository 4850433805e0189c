package com.example.ui.screens

/** A sub-row's label together with its current UI state. */
data class PermissionRowState(
    val label: String,
    val state: PermissionUiState,
)
