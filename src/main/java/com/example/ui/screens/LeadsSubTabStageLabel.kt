/*
 * Shows a lead's stage as a one-line, extra-bold white label padded 4dp by 1dp.
 */
package com.example.ui.screens

import com.example.ui.theme.fluid
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stage badge text; a blank stage shows as "NEW".
private class LeadsSubTabStageLabel(private val stageLabel: String) {
    @Composable
    operator fun invoke() {
        // ifBlank also catches whitespace-only text, so "  " shows as "NEW" just like an empty
        // stage.
        val level = stageLabel.ifBlank { "NEW" }

        // The size comes from fluid applied to 8.5sp, and maxLines 1 keeps the badge one row tall.
        Text(modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp), text = level, fontWeight = FontWeight.ExtraBold, fontSize = 8.5.sp.fluid(), color = Color.White, maxLines = 1)
    }
}
