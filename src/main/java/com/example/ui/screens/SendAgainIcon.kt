/*
 * Draws the 18 dp send icon for the Send Again button, tinted by whether the recent entry was a
 * business one.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon

/** Leaf icon for the Send Again trailing button. */
internal class SendAgainIcon(
    private val recent: WhatsAppDirectRecentItem,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Uses the same color pair as the recent badge label, so icon and badge match for each
        // entry.
        TronIcon(
            icon = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send Again",
            modifier = Modifier.size(18.dp),
            tint = if (recent.isBusiness) Color(0xFF075E54) else Color(0xFF25D366)
        )
    }
}
