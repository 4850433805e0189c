/*
 * Renders a prompt item's model name as a short, bold, micro-size label whose colour depends on
 * the isTron flag.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens

internal class PromptModelLabel(
    private val item: AiPhotoPromptItem,
    private val isTron: Boolean,
    private val themeTextMain: Color
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The model name is cut to its first 10 characters, so "abcdefghijkl" shows as
        // "abcdefghij" and shorter names stay unchanged. When isTron is true, a fixed colour
        // replaces themeTextMain.
        Text(
            text = item.model.take(10),
            color = if (isTron) Color(0xFF01030A) else themeTextMain,
            fontSize = AppTokens.Type.micro,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
