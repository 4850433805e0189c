/*
 * Draws parts of a finished-run summary: a route map that is not live, a status badge with a
 * pulsing dot, and metric cards showing a label, a value and an optional unit. Each part checks
 * WhoCallerThemeStyle.isTron, using chamfered or radiant surfaces and neon text in that style and
 * Material3 Card and Text otherwise. RunMetricCard picks the layout: the Tron path measures its
 * width with BoxWithConstraints and passes a compact flag to RunMetricCardBoxContent, while the
 * other path places RunMetricCardContent inside a Card.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronChamferSurface
import com.example.ui.components.TronNeonText
import com.example.ui.components.TronPulseIndicator
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronText
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle

@Composable
private fun RunSummaryRouteMap(snapshot: CompletedRunSnapshot, highlighted: Boolean) {
    // The marker coordinate is the snapshot's first point turned into a GpsCoordinate, so an empty
    // coordinate list gives a null marker. The extra 8dp inset is added only in the Tron style.
    RunRouteMap(
        coordinates = snapshot.coordinates,
        live = false,
        coordinate = snapshot.coordinates.firstOrNull()?.let { GpsCoordinate(it.lat, it.lng) },
        highlighted = highlighted,
        modifier = Modifier
            .fillMaxSize()
            .then(if (WhoCallerThemeStyle.isTron) Modifier.padding(8.dp) else Modifier),
        compact = false
    )
}

@Composable
private fun RunStatusBadge(text: String, color: Color, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then the chamfer surface, then the padding, so the
    // surface and its border wrap the padded content. The border uses the given color at 80% alpha
    // and the glow at 22%.
    Box(
        modifier = modifier
            .then(
                TronChamferSurface(
                    radius = 8.dp,
                    fillColor = Color(0xFF05070F).copy(alpha = 0.86f),
                    borderColor = color.copy(alpha = 0.80f),
                    borderWidth = 1.dp,
                    glowColor = color.copy(alpha = 0.22f),
                    chamferSize = 3.dp
                )
            )
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TronPulseIndicator(
                modifier = Modifier.size(9.dp),
                color = color
            )
            // The 6dp gap keeps the 9dp pulse dot apart from the caption.
            Spacer(modifier = Modifier.width(6.dp))
            TronNeonText(
                text = text,
                color = TronText,
                glowColor = color,
                style = TronType.hudCaption,
                glowRadius = 6.dp
            )
        }
    }
}

@Composable
private fun RunMetricCard(
    label: String,
    value: String,
    unit: String,
    accent: Color,
    textColor: Color,
    modifier: Modifier = Modifier
) {
    if (WhoCallerThemeStyle.isTron) {
        BoxWithConstraints(
            modifier = modifier.then(
                Modifier.tronRadiantPlate(12.dp, TronSurface.copy(alpha = 0.93f))
            )
        ) {
            // The cutoff is 104dp. A 96dp-wide card is compact, with 12/10dp padding and 15sp/11sp
            // text; a 120dp card uses 14/12dp and 17sp/12sp.
            val compact = maxWidth < 104.dp
            RunMetricCardBoxContent(label, value, unit, accent, compact)
        }
    } else {
        // In this branch textColor colours the value and accent is not used; the Tron branch does
        // the reverse.
        Card(
            modifier = modifier,
            shape = AppShape.card,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            RunMetricCardContent(label, value, unit, textColor)
        }
    }
}

/**
 * The ColumnScope receiver means this can only be called from column content, such as the Card's
 * content lambda.
 */
@Composable
private fun ColumnScope.RunMetricCardContent(
    label: String,
    value: String,
    unit: String,
    textColor: Color
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Bottom alignment makes the smaller unit text sit level with the bottom of the larger
        // value.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                fontSize = 16.sp,
                color = textColor,
                fontWeight = FontWeight.Black
            )
            // A blank unit drops both the unit text and its 4dp spacer, so the value stays flush.
            if (unit.isNotBlank()) {
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = unit,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.RunMetricCardBoxContent(
    label: String,
    value: String,
    unit: String,
    accent: Color,
    compact: Boolean
) {
    // titleSize only affects the plain Text value branch, because the Tron branch takes its size
    // from TronType.value. metaSize sizes the plain label and the unit text in both styles.
    val titleSize = if (compact) 15.sp else 17.sp
    val metaSize = if (compact) 11.sp else 12.sp
    Column(
        modifier = Modifier.padding(horizontal = if (compact) 12.dp else 14.dp, vertical = if (compact) 10.dp else 12.dp)
    ) {
        // The style is checked again here, so the label is neon text in the Tron style and plain
        // Material text otherwise.
        if (WhoCallerThemeStyle.isTron) {
            TronNeonText(
                text = label,
                color = TronText,
                style = TronType.Eyebrow,
                glowColor = accent,
                glowRadius = 4.dp
            )
        } else {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = metaSize,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // In the Tron style the value keeps TronText as its colour and shows accent only as a
            // 7dp glow; the plain branch colours the value text itself with accent.
            if (WhoCallerThemeStyle.isTron) {
                TronNeonText(
                    text = value,
                    color = TronText,
                    style = TronType.value,
                    glowColor = accent,
                    glowRadius = 7.dp
                )
            } else {
                Text(
                    text = value,
                    color = accent,
                    fontSize = titleSize,
                    fontWeight = FontWeight.Black
                )
            }
            // The unit is always plain Text in onSurfaceVariant, even in the Tron style, so it
            // never glows.
            if (unit.isNotBlank()) {
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = unit,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = metaSize,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
