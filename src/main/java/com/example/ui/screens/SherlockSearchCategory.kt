/*
 * Lists the search categories, each with a display label and an icon.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Public
import androidx.compose.ui.graphics.vector.ImageVector

enum class SherlockSearchCategory(val label: String, val icon: ImageVector) {
    /**
     * AUTO is declared first, so it has ordinal zero and leads the entries. Each label carries an
     * emoji prefix as well as the separate icon.
     */
    AUTO("🔍 Auto", Icons.Default.AutoAwesome),
    PHONE("📱 Phone", Icons.Default.Phone),
    EMAIL("✉️ Email", Icons.Default.Email),
    NAME("👤 Name", Icons.Default.Person),
    IP("🌐 IP Address", Icons.Default.Public)
}
