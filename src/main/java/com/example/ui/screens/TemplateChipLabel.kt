/*
 * Renders a template's text as a chip label, always passing false to the chip content color so it
 * never takes the selected look.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle

// ─────────────── Template Chip Label ───────────────

internal class TemplateChipLabel(
    private val isTron: Boolean,
    private val template: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = template,
            style = if (isTron) {
                // In Tron mode the body style is copied at 11 sp; the separate fontSize argument
                // below forces 11 sp in the other branch too.
                TronType.body.copy(fontSize = 11.sp)
            } else {
                LocalTextStyle.current
            },
            fontSize = 11.sp,
            color = WhoCallerThemeStyle.filterChipContent(false),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}
