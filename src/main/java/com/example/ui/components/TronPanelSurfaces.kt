/*
 * Three plain containers that screens import from here: TronSectionRule (a section header rule
 * with the label at the left and a count at the right), TronPanel (a console panel topped by a
 * status tag) and AppCard (the Material card the non-Tron branch of a screen uses).
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronTextSecondary

/** A Tron section header: [label] at the left, a thin rule, and [countLabel] at the right. */
@Composable
fun TronSectionRule(label: String, countLabel: String, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label.uppercase(), color = TronGold, style = MaterialTheme.typography.labelMedium, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f).height(1.dp).background(TronGold.copy(alpha = 0.35f)))
        Spacer(Modifier.width(10.dp))
        Text(countLabel, color = TronTextSecondary, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
    }
}

/** A Tron console panel whose top line is the [status] tag, drawn in [statusColor]. */
@Composable
fun TronPanel(
    modifier: Modifier = Modifier,
    status: String,
    statusColor: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .tronConsolePanel(fill = TronSurfaceVariant, edge = TronGoldBright, glow = TronGold)
            .padding(16.dp)
    ) {
        Text("[$status]", color = statusColor, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        content()
    }
}

/** The plain Material card of the non-Tron look. */
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier,
        shape = AppShape.card,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)
    ) {
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}
