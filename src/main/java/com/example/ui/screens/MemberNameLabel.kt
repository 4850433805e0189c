/*
 * Builds a composable label showing a member's name, bold when selected and normal weight
 * otherwise.
 */
package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private fun memberNameLabel(
    name: String,
    isSelected: Boolean
): @Composable () -> Unit = {
    Text(
        text = name,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
    )
}
