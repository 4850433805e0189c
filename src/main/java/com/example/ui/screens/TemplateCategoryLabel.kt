/*
 * Shows a template's category enum name as a small, padded, bold label. Unlike the channel label,
 * it sets no color, so the Text's default color applies.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.MarketingTemplateEntity
import com.example.ui.theme.AppTokens

@Composable
private fun TemplateCategoryLabel(template: MarketingTemplateEntity) {
    Text(
        text = template.category.name,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        fontSize = AppTokens.Type.micro,
        fontWeight = FontWeight.Bold
    )
}
