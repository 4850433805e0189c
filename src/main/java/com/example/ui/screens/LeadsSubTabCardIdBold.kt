/*
 * Draws a card identifier as small bold text in the surface-variant colour, padded 5dp across and
 * 1dp down.
 */
package com.example.ui.screens

import com.example.ui.theme.fluid
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class LeadsSubTabCardIdBold(private val cardId: String) {
    @Composable
    operator fun invoke() {

        // Unlike the stage label there is no maxLines, so a long identifier can wrap. The size
        // still goes through fluid from 8.5sp.
        Text(modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp), text = cardId, fontWeight = FontWeight.Bold, fontSize = 8.5.sp.fluid(), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
