/*
 * Holds one key figure as ready-to-show strings, plus its icon and whether its change is positive.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class ExecutiveKpi(
    val title: String,
    val value: String,
    val changeText: String,
    val isPositive: Boolean,
    val icon: ImageVector,
    val iconDescription: String,
    val secondaryInfo: String
)
