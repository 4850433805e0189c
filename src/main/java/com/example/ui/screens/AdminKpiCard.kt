/*
 * Draws one KPI card from an ExecutiveKpi: a header row with an icon and a colored change badge,
 * then the value, the title and a one-line secondary note stacked below it. The badge's background
 * and text color both follow isPositive, so green tones mark a positive change and danger tones a
 * negative one. The value, badge and note sizes pass through fluid, while the title uses a fixed
 * type token.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.fluid

/**
 * Declared as a ColumnScope extension, so callers can only place it inside a Column.
 */
@Composable
internal fun ColumnScope.AdminKpiCard(kpi: ExecutiveKpi) {

    androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.padding(14.dp)) {

        // SpaceBetween pushes the icon to the left edge and the badge to the right edge, and both
        // are centered vertically.
        Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {

            com.example.ui.components.TronIcon(
                imageVector = kpi.icon,
                contentDescription = kpi.iconDescription,
                modifier = androidx.compose.ui.Modifier.size(com.example.ui.theme.AppTokens.Icon.lg),
                tint = MaterialTheme.colorScheme.primary
            )

            // The badge fill uses the same green or danger color as its text but at alpha 0.15, so
            // the tint stays faint behind the bold label.
            Box(
                modifier = androidx.compose.ui.Modifier
                    .clip(com.example.ui.theme.AppShape.chip)
                    .background(
                        if (kpi.isPositive) com.example.ui.theme.GreenLight.copy(alpha = 0.15f)
                        else com.example.ui.theme.DangerLight.copy(alpha = 0.15f)
                    )
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = androidx.compose.ui.Alignment.TopStart
            ) {

                // The text uses the full-strength tone that matches the fill chosen above, so the
                // two conditions must change together if the palette changes.
                Text(
                    text = kpi.changeText,
                    color = if (kpi.isPositive) com.example.ui.theme.GreenLight else com.example.ui.theme.DangerLight,
                    fontSize = fluid(9.5.sp),
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // An 8 dp gap separates the header row from the value, while the 4 dp gap further down
        // keeps the title and the note closer together.
        Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

        // The headline value is the largest text on the card, at 19 sp before fluid scaling, and
        // is drawn extra bold.
        Text(
            text = kpi.value,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
            fontSize = fluid(19.sp),
            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold
        )

        Text(
            text = kpi.title,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = com.example.ui.theme.AppTokens.Type.labelMd,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
        )

        Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))

        // With maxLines = 1 and Ellipsis, a long note is cut off with an ellipsis instead of
        // wrapping onto a second line.
        Text(
            text = kpi.secondaryInfo,
            color = MaterialTheme.colorScheme.primary,
            fontSize = fluid(9.5.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
