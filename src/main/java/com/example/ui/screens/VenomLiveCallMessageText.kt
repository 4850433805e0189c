/*
 * Renders one transcript line of a live call, adding a "You:" or "Venom:" prefix depending on the
 * speaker.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.fluid
import com.example.ui.theme.TronTextBody

@Composable
fun VenomLiveCallMessageText(isUser: Boolean, text: String, isTron: Boolean, isDark: Boolean) {
    val body = text
    // The colour is chosen in priority order: the Tron body colour always wins, then Venom lines
    // in light mode get dark slate, and everything else is white.
    Text(
        text = if (isUser) "You: $body" else "Venom: $body",
        color = if (isTron) TronTextBody else if (!isUser && !isDark) Color(0xFF0F172A) else Color.White,
        fontSize = 11.5.sp.fluid(),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        lineHeight = 15.sp
    )
}
