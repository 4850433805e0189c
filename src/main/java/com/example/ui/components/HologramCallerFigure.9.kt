/*
 * Draws a scan-line overlay for a hologram figure, gives a sine bob offset, loads the console head
 * artwork, and hashes strings into integer seeds. HologramScanLines builds its path and gradient
 * in drawWithCache and reads the pulse and drift states only inside onDrawBehind, so new animation
 * values cause a redraw without rebuilding the cache. With animated false, both the overlay and
 * floatShift give a fixed result.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronCyanBright
import kotlin.math.sin

// Full-size overlay of thin horizontal scan lines with a bright band sweeping over them.
// When not animated the band and line alpha sit at fixed positions.
@Composable
private fun HologramScanLines(
    animated: Boolean,
    pulse: State<Float>,
    drift: State<Float>,
) {
    Spacer(
        Modifier.fillMaxSize().drawWithCache {
            // All scan lines go into one path, rebuilt only when the cache is rebuilt.
            val lines = Path()
            val spacing = 3.dp.toPx()
            var y = spacing
            // The first line sits one spacing below the top, not at zero; with a 10px height and
            // 3px spacing, lines fall at 3, 6 and 9.
            while (y < size.height) {
                lines.moveTo(0f, y)
                lines.lineTo(size.width, y)
                y += spacing
            }
            val bandHeight = size.height * 0.2f
            // The gradient spans 0 to bandHeight and is transparent at both ends.
            val band = Brush.verticalGradient(
                colors = listOf(
                    Color.Transparent,
                    TronCyan.copy(alpha = 0.05f),
                    TronCyanBright.copy(alpha = 0.24f),
                    TronCyan.copy(alpha = 0.05f),
                    Color.Transparent,
                ),
                startY = 0f,
                endY = bandHeight,
            )
            // Multiplying by density gives a stroke one dp wide.
            val lineStroke = Stroke(width = density * 1f)

            onDrawBehind {
                val pulseValue: Float
                val driftValue: Float
                if (animated) {
                    pulseValue = pulse.value
                    driftValue = drift.value
                } else {
                    pulseValue = 0.38f
                    driftValue = 0.62f
                }
                // Line alpha rises with drift; the fixed drift of 0.62 gives 0.62 × 0.06 + 0.1 ≈
                // 0.137.
                drawPath(
                    lines,
                    color = TronCyan.copy(alpha = driftValue * 0.06f + 0.1f),
                    style = lineStroke,
                )
                // band travels from just above the top edge to the bottom edge
                val bandY = pulseValue * (size.height + bandHeight) - bandHeight
                // With a height of 100 and a band height of 20, a pulse of 0.5 gives bandY = 0.5 ×
                // 120 − 20 = 40.
                drawRect(
                    brush = band,
                    topLeft = Offset(0f, bandY),
                    size = Size(size.width, bandHeight),
                )
            }
        },
    )
}

// Sine offset for a gentle up-and-down bob; zero when not animated.
private fun floatShift(
    animated: Boolean,
    pulseValue: Float,
    phase: Float,
    range: Float,
): Float {
    if (!animated) return 0f
    // One full sine cycle per unit of pulseValue; phase shifts the cycle and range sets the peak
    // offset.
    return sin((pulseValue + phase) * 6.2831855f) * range
}

// Loads the console head artwork once; returns null until it has arrived.
@Composable
fun rememberConsoleHead(): ImageBitmap? {
    val context = LocalContext.current
    var head by remember { mutableStateOf<ImageBitmap?>(null) }
    // The Unit key runs the load once while this stays composed, and the remembered state keeps
    // the result across recompositions.
    LaunchedEffect(Unit) {
        head = ConsolePictures.head(context)
    }
    return head
}

// Stable non-negative seed derived from the characters of the given parts.
fun hologramCallerSeed(vararg parts: String): Int {
    var hash = 17
    for (part in parts) {
        for (ch in part) {
            // Int overflow wraps silently, so long input still yields a value.
            hash = hash * 31 + ch.code
        }
        // The separator after each part makes ("ab", "c") hash apart from ("a", "bc"); one empty
        // part gives 17 × 31 + 7 = 534.
        hash = hash * 31 + 7
    }
    // Masking the sign bit keeps the seed non-negative; no parts return 17.
    return hash and 0x7FFFFFFF
}
