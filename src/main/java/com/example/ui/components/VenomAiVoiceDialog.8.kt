/*
 * Draws pieces of a voice console: a row of quick-action chips, a send button and an animated bar
 * waveform. Chips and the button report text through the caller's send callback, so none of them
 * keeps query state. The waveform reads the level lambda and the shared breath and sweep
 * animations while drawing, and its three flags pick bar colors and motion strength.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronAmber
import com.example.ui.theme.tronAmberBright
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronRed
import kotlin.math.PI
import kotlin.math.sin

@Composable
private fun FlowRowScope.SuggestionChips(
    send: (String) -> Unit
) {
    // Chip labels keep their emoji for display; only the click handler removes it.
    val quickActions = listOf(
        "📞 Call Recent Contact",
        "🛡️ Screen Spam Risk",
        "🎙️ Live Call Screening",
        "💬 Draft WhatsApp Reply"
    )
    quickActions.forEach { action ->
        Box(
            modifier = Modifier
                .background(WhoCallerThemeStyle.filterChipContainer(false), AppShape.chip)
                .border(WhoCallerThemeStyle.filterChipBorder(false), AppShape.chip)
                .clickable {
                    // Strip the leading emoji before sending the chip text as a query.
                    val queryText = action.replace(Regex("^[^\\u0000-\\u007F]+"), "").trim()
                    // The regex drops only a leading run of non-ASCII characters, including the
                    // emoji's variation selector, so "🛡️ Screen Spam Risk" becomes "Screen Spam
                    // Risk" after trim. A label without such a prefix is sent unchanged.
                    send(queryText)
                }
                .padding(horizontal = 9.dp, vertical = 8.dp)
        ) {
            // The label shown still includes the emoji, unlike the text that is sent.
            Text(
                text = action,
                color = WhoCallerThemeStyle.filterChipContent(false),
                style = TronType.hudCaption
            )
        }
    }
}

@Composable
private fun SendIconButton(
    query: String,
    tint: Color,
    send: (String) -> Unit
) {
    // Nothing is rendered for a blank or whitespace-only query, so such a query cannot be sent
    // from here.
    if (query.isNotBlank()) {
        TronIconButton(onClick = { send(query) }, icon = Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = tint, iconSize = 18.dp)
    }
}

@Composable
private fun VenomConsoleWaveform(level: () -> Float, listening: Boolean, thinking: Boolean, speaking: Boolean, modifier: Modifier = Modifier) {
    val bars = 26
    // Fixed per-bar height profile between 0.3 and 1.0, remembered so it stays stable across
    // recompositions; bar 0 gets 0.3 + 0.7 × 0.5 = 0.65.
    val shape = remember { FloatArray(bars) { i -> 0.3f + 0.7f * (0.5f + 0.5f * sin(i * 0.62f)) } }
    val breath = rememberTronBreathState(2600)
    val sweep = rememberTronSweepState(3000)
    // When several flags are true, listening wins, then thinking, then speaking.
    val accent = when {
        listening -> tronRed
        thinking -> tronGold
        speaking -> tronAmber
        else -> tronGold.copy(alpha = 0.50f)
    }
    val accentHi = when {
        listening -> tronGoldBright
        thinking -> tronAmberBright
        speaking -> tronGoldBright
        else -> tronGoldBright.copy(alpha = 0.45f)
    }
    Box(modifier = modifier.drawBehind {
        // The gap is half a slot, so 26 bars plus 25 gaps fill the width exactly: barW = 27w/1352.
        val gap = size.width / (bars * 2f)
        val barW = (size.width - gap * (bars - 1)) / bars
        val time = sweep.value
        val pulse = breath.value
        // Reading level inside the draw lambda lets level changes trigger a redraw rather than a
        // recomposition.
        val raw = level().coerceIn(0f, 1f)
        val energy = when {
            listening -> raw
            thinking -> 0.55f + pulse * 0.35f
            speaking -> 0.35f + pulse * 0.25f
            else -> 0.20f
        }
        for (i in 0 until bars) {
            val x = i.toFloat()
            val travel = 0.5f + 0.5f * sin(((x / bars) * 2.4f + time) * (2f * PI).toFloat())
            // The height multiplies the profile, the travelling wave and the energy. At full
            // values it reaches the whole height; in the idle state (energy 0.20) it is at most
            // 0.48 of the height.
            val barH = (size.height * (0.18f + shape[i] * 0.82f) * (0.4f + travel * 0.6f) * (0.35f + energy * 0.65f)).coerceAtMost(size.height)
            val top = (size.height - barH) / 2f
            drawRect(
                color = if (shape[i] > 0.7f) accentHi else accent,
                topLeft = Offset(x * (barW + gap), top),
                size = Size(barW, barH)
            )
        }
        // A thin red baseline spans the full width under the bars.
        drawRect(
            color = tronRed.copy(alpha = 0.55f),
            topLeft = Offset(0f, size.height - 1.5f),
            size = Size(size.width, 1.5f)
        )
    })
}
