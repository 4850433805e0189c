/*
 * Shows a template's channel as a small, padded, extra-bold label using the enum constant's name
 * as its text.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.MarketingTemplateEntity
import com.example.data.model.TemplateChannel
import com.example.ui.theme.AppTokens
import com.example.ui.theme.BlueDarkLight

@Composable
private fun TemplateChannelLabel(template: MarketingTemplateEntity) {
    // WHATSAPP gets a fixed literal color. Every other channel uses BlueDarkLight, so adding a
    // channel needs no change here unless it should look different.
    Text(
        text = template.channel.name,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (template.channel == TemplateChannel.WHATSAPP) Color(0xFF047857) else BlueDarkLight,
        fontSize = AppTokens.Type.micro,
        fontWeight = FontWeight.ExtraBold
    )
}
