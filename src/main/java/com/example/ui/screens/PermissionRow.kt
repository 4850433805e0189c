package com.example.ui.screens

/** One sub-row: its label and the Android permission it stands for. */
data class PermissionRow(
    val label: String,
    val permission: String,
)
