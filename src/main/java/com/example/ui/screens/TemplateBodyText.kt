/*
 * Renders a template's body text with 8dp padding at the labelMd size.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.example.data.model.MarketingTemplateEntity
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronDisplayFontFamily

@Composable
private fun TemplateBodyText(template: MarketingTemplateEntity) {
    Text(
        text = template.bodyText,
        modifier = Modifier.padding(8.dp),
        fontSize = AppTokens.Type.labelMd,
        fontFamily = if (WhoCallerThemeStyle.isTron()) TronDisplayFontFamily else FontFamily.Monospace
    )
}
