/*
 * Two composable bodies draw the same run metric card (a title, a large value and a caption) in
 * two looks: plain Material text, or the Tron style that sizes its labels to the card width. The
 * fitted variant must run inside a BoxWithConstraints, because its fitting width comes from that
 * scope's maxWidth.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronFittedLabel
import com.example.ui.components.TronHudCaption
import com.example.ui.components.TronNeonText
import com.example.ui.theme.TronType
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronTextSecondary

// Plain metric card body: a title, a value and a caption in a centred column.
@Composable
private fun ColumnScope.RunMetricCardBody(
    title: String,
    value: String,
    valueColor: Color,
    caption: String,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        // The 4dp gap separates only the title from the value. The caption sits directly under the
        // value.
        Spacer(Modifier.height(4.dp))
        Text(
            text = value,
            color = valueColor,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
        )
    }
}

// Tron metric card body: fits title and value to the available width, then draws them as neon text.
@Composable
private fun BoxWithConstraintsScope.RunMetricCardFitted(
    title: String,
    value: String,
    valueColor: Color,
    caption: String,
) {
    val fitWidth = (maxWidth - 20.dp).coerceAtLeast(24.dp)
    val titleStyle =
        TronFittedLabel(
            title,
            TronType.hudCaption,
            fitWidth,
        )
    // The value's fitting starts from displayNumber forced to 22sp, not the theme's own size.
    val valueStyle =
        TronFittedLabel(
            value,
            TronType.displayNumber.copy(fontSize = 22.sp),
            fitWidth,
        )
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title always glows gold, whatever valueColor is.
        TronNeonText(
            text = title,
            color = tronGoldBright,
            glowColor = tronGold,
            style = titleStyle,
            glowRadius = 6.dp,
        )
        Spacer(Modifier.height(4.dp))
        // The glow reuses valueColor, so the halo always matches the number's colour.
        TronNeonText(
            text = value,
            color = valueColor,
            glowColor = valueColor,
            style = valueStyle,
            glowRadius = 10.dp,
        )
        // The caption gets no fitted style, unlike the title and value.
        TronHudCaption(caption, color = tronTextSecondary)
    }
}
