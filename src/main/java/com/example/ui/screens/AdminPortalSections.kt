/*
 * The building blocks of the admin portal's lists: a card that takes the TRON console look when
 * that theme is on (AdminConsoleCard), a section title (AdminSectionTitle) and a plain card that
 * says honestly what a section has or lacks (HonestSectionCard).
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.WhoCallerThemeStyle

/** A card in the given colours; under TRON it is a transparent radiant plate with no border. */
@Composable
fun AdminConsoleCard(
    modifier: Modifier = Modifier,
    shape: Shape = AppShape.innerPanel,
    colors: CardColors = CardDefaults.cardColors(),
    border: BorderStroke? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val tron = WhoCallerThemeStyle.isTron()
    Card(
        modifier = if (tron) modifier.tronRadiantPlate(radius = 12.dp) else modifier,
        shape = shape,
        colors = if (tron) CardDefaults.cardColors(containerColor = Color.Transparent) else colors,
        border = if (tron) null else border,
        content = content,
    )
}

/** A bold section title over a list section. */
@Composable
fun AdminSectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        modifier = modifier.padding(top = 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = if (WhoCallerThemeStyle.isTron()) TronGold else MaterialTheme.colorScheme.onSurface,
    )
}

/** A card with a bold [title] and a [body] explaining what the section shows or why it is empty. */
@Composable
fun HonestSectionCard(title: String, body: String, modifier: Modifier = Modifier) {
    AdminConsoleCard(
        modifier = modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            Text(body, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
