/*
 * Renders the single-line text of a filter chip in one of two ways: with tronMode on, the text is
 * uppercased and uses the HUD label font; otherwise it uses the theme's labelLarge.
 */
package com.example.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle

@Composable
private fun FilterChipLabel(
    tronMode: Boolean,
    labelText: String,
    isSelected: Boolean
) {
    Text(
        text = if (tronMode) labelText.uppercase() else labelText,
        style = if (tronMode) {
            TronType.hudLabel.copy(fontSize = AppTokens.Type.labelMd)
        } else {
            // Only this non-tron style changes weight with selection, while both styles share the
            // labelMd size and the color depends on selection alone.
            MaterialTheme.typography.labelLarge.copy(
                fontSize = AppTokens.Type.labelMd,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
        },
        color = WhoCallerThemeStyle.filterChipContent(selected = isSelected),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
