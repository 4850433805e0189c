/*
 * Renders a prompt item's aspect ratio as a bold, white, micro-size label with the same padding as
 * PromptModelLabel.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens

internal class PromptAspectRatioLabel(
    private val item: AiPhotoPromptItem
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unlike the model label, the text is not truncated and the colour does not depend on any
        // theme flag.
        Text(
            text = item.aspectRatio,
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = AppTokens.Type.micro,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
