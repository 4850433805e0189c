/*
 * Holds the title, subtitle and icon of one ringtone option.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

internal data class RingtoneChoice(
    val title: String,
    val subtitle: String,
    val icon: ImageVector
)
