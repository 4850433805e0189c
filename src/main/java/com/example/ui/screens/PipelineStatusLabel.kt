/*
 * Shows an enquiry's raw status text as a small bold label, and its color depends on that status.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.EnquiryEntity
import com.example.ui.theme.AppTokens

internal class PipelineStatusLabel(
    private val enq: EnquiryEntity,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = enq.status,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color(if (enq.status == "CONVERTED_LEAD") 0xFFEA580CL else 0xFF0284C7L),
            fontSize = AppTokens.Type.micro,
            fontWeight = FontWeight.Bold
        )
    }
}
