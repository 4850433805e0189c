/*
 * Draws the small down-arrow icon for one template row, tinted by whether another template sits
 * below index idx.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * idx is the row's position in templates; with three templates, idx 0 and 1 get the primary tint
 * and idx 2 the outline variant.
 */
internal class ManageNotesMoveDownIcon(private val idx: Int, private val templates: List<String>) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    val imageVector = Icons.Default.ArrowDownward
    // The last template cannot move further down, so its arrow is dimmed.
    TronIcon(imageVector = imageVector, contentDescription = "Move Down", modifier = Modifier.size(16.dp), tint = if (idx < templates.size - 1) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)
  }
}
