/*
 * Draws one label and value line of a bill, either as glowing neon text or as plain Material text
 * depending on a flag, with the label taking the spare width and the value pinned to the right.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronTextBody

// Draws one labelled line of the bill, with the label and value side by side and the
// neon styling chosen by the flag.
@Composable
private fun BillLineRow(label: String, value: String, isNeon: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes this inner row get measured after the spacer and the value, so it takes
        // only the width they leave; a long label then wraps inside that space while the value
        // keeps its natural width.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            if (isNeon) {
                // The label's glow is fainter and smaller (alpha 0.3, radius 5dp) than the value's
                // (alpha 0.55, radius 7dp), so the value reads as the stronger element.
                com.example.ui.components.TronNeonText(
                    text = label,
                    textColor = tronTextBody,
                    glowColor = tronGold.copy(alpha = 0.3f),
                    textStyle = com.example.ui.theme.TronType.body.copy(fontSize = com.example.ui.theme.AppTokens.Type.labelMd, lineHeight = 18.sp),
                    glowRadius = 5.dp
                )
            } else {
                // The plain branch takes its colours from the current Material colour scheme
                // rather than the fixed neon colours.
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        
        // This fixed 10dp gap keeps the label and value apart even when the label fills all of its
        // weighted width.
        Spacer(modifier = Modifier.width(10.dp))
        
        if (isNeon) {
            // The value uses the same font size and 18sp line height as the neon label, so both
            // baselines stay level within the row.
            com.example.ui.components.TronNeonText(
                text = value,
                textColor = tronGoldBright,
                glowColor = tronGold.copy(alpha = 0.55f),
                textStyle = com.example.ui.theme.TronType.meta.copy(fontSize = com.example.ui.theme.AppTokens.Type.labelMd, lineHeight = 18.sp),
                glowRadius = 7.dp
            )
        } else {
            // The explicit fontFamily argument overrides the family from bodySmall, and the bold
            // copy sets the weight apart from the plain label.
            Text(
                text = value,
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = com.example.ui.theme.tronOrbitronFamily,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
            )
        }
    }
}
