/*
 * Draws the palette icon for a template row, showing the template's chosen color when one is set.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ManageNotesColorIcon(private val badgeColor: Color?) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    val imageVector = Icons.Default.Palette
    // A null badgeColor means no color is set, so the icon falls back to the theme's
    // onSurfaceVariant tint.
    TronIcon(imageVector = imageVector, contentDescription = "Color", modifier = Modifier.size(16.dp), tint = if (badgeColor == null) MaterialTheme.colorScheme.onSurfaceVariant else badgeColor)
  }
}
