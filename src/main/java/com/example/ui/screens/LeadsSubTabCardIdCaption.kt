/*
 * Shows a card identifier in the hudCaption style of TronType, tinted with the surface-variant
 * colour.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class LeadsSubTabCardIdCaption(private val cardId: String) {
    @Composable
    operator fun invoke() {
        val `caption，mono`  =
            com.example.ui.theme.TronType.hudCaption

        // This uses 2dp vertical padding, compared with 1dp in the bold identifier, and takes all
        // other styling from that caption style.
        Text(modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), text = cardId, style = `caption，mono`, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
