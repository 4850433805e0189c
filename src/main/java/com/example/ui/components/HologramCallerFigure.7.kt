/*
 * Renders a centered caption under a hologram figure. It reads the theme once, derives font sizes
 * from the box size unless they are given, and trims both lines. It then stacks an optional tron
 * divider, an optional banner and the two text lines in a column. Blank lines are skipped, and
 * each spacer is added only when something follows it.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.amberTextStrong
import com.example.ui.theme.TronAmber
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.WhoCallerThemeStyle
import kotlin.ranges.coerceIn

/**
 * Caption block: an optional secure-link banner, then a primary line and a carrier line,
 * centered and styled for the tron or default theme. Font sizes default to values
 * scaled from [boxSize].
 */
@Composable
private fun HologramBigFigureCaption(
    primaryName: String,
    carrierLine: String,
    boxSize: Dp,
    showSecureLinkBanner: Boolean = true,
    primaryFontSize: TextUnit? = null,
    secondaryFontSize: TextUnit? = null,
    modifier: Modifier = Modifier,
) {
    val tron = WhoCallerThemeStyle.isTron()
    // Scales with the box and clamps to 17–32sp. For example, a 400dp box gives 400 × 0.056 =
    // 22.4sp, which is unchanged, while 200dp gives 11.2 and is raised to 17sp.
    val primaryFs = primaryFontSize ?: (boxSize.value * 0.056f).coerceIn(17f, 32f).sp
    // Clamped to 21–28sp. A 400dp box gives 24.8sp, and 200dp gives 12.4sp, which is raised to
    // 21sp.
    val secondaryFs = secondaryFontSize ?: (boxSize.value * 0.062f).coerceIn(21f, 28f).sp
    // Trimming only changes the text that is shown, because isNotBlank already ignores surrounding
    // whitespace.
    val primary = primaryName.trim()
    val carrier = carrierLine.trim()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // In tron mode a faint cyan rule, 42% of the width and 1dp tall, sits above everything
        // else with a 10dp gap after it.
        if (tron) {
            Box(
                Modifier
                    .fillMaxWidth(0.42f)
                    .height(1.dp)
                    .background(TronCyan.copy(alpha = 0.22f)),
            )
            Spacer(Modifier.height(10.dp))
        }

        if (showSecureLinkBanner) {
            TronHudCaption(
                text = "SECURE LINK",
                color = if (tron) TronAmber else amberTextStrong(),
            )
            // This gap is added only when a line will follow, so a banner shown alone leaves no
            // trailing space.
            if (primary.isNotBlank() || carrier.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
            }
        }

        if (primary.isNotBlank()) {
            Text(
                text = primary,
                color = if (tron) TronGoldBright else MaterialTheme.colorScheme.onSurface,
                fontSize = primaryFs,
                textAlign = TextAlign.Center,
            )
        }
        // The 4dp spacer belongs to the carrier branch, so it is still added when the primary line
        // is blank.
        if (carrier.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = carrier,
                color = if (tron) TronCyan else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = secondaryFs,
                textAlign = TextAlign.Center,
            )
        }
    }
}
