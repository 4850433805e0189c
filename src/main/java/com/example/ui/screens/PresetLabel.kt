/*
 * Builds a small 11sp composable label for a preset name, bold when the preset is selected and
 * normal weight otherwise.
 */
package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private fun presetLabel(
    preset: String,
    isSelected: Boolean
): @Composable () -> Unit = {
    Text(
        text = preset,
        fontSize = 11.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
    )
}
