/*
 * Composable label that draws a fixed tag string as small bold text in a set colour. The text has
 * 6.dp of horizontal and 2.dp of vertical padding. Because the class implements invoke, an
 * instance is drawn by calling it like a function.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.fluid

internal class WhatsAppTagText(
    private val tag: String
) {
    @Composable
    operator fun invoke() {
        Text(
            tag,
            color = Color(0xFF047857),
            fontSize = 9.5.sp.fluid(),
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
