package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** One toggle and the permission [rows] it groups. */
data class PermissionGroup(
    val id: String,
    val title: String,
    val why: String,
    val without: String,
    val icon: ImageVector,
    val optional: Boolean,
    val rows: List<PermissionRow>,
)
