/*
 * Renders the label of one status chip, styled by whether it is the current status: bold white
 * text when isCurrent is true, and normal-weight text in the theme's onSurface color otherwise.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.fluid

private class StatusChipText(
    private val isCurrent: Boolean,
    private val st: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The padding sits around the text itself, so the chip's size follows the length of the
        // label.
        Text(
            text = st,
            fontSize = 8.5.sp.fluid(),
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
            color = if (isCurrent) Color.White else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
        )
    }
}
