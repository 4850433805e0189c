/*
 * Renders a call name as two Text layers stacked in one Box: a widely blurred, pulsing halo
 * underneath and a tighter-blurred core on top. Both styles derive from TronType.displayName. The
 * pulse value is read only inside the graphics layer, so it drives redraws without recomposition.
 * Only the core layer reaches accessibility services.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronType

// Draws a glowing call name with an optional accessibility description.
@Composable
private fun TronCallName(
    text: String,
    pulseFraction: State<Float>,
    isRed: Boolean,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    val style = TronType.displayName
    // Red mode swaps both text and glow colors; otherwise bright gold text sits on a plain gold
    // glow.
    val color = if (isRed) TronRed else TronGoldBright
    val glow = if (isRed) TronRed else TronGold
    val density = LocalDensity.current
    // Soft halo (wide blur) and crisp core glow (tight blur)
    val halo = remember(style, glow, density) {
        // Shadow blur is in pixels, so 7.dp becomes 14px at density 2; keying on density rebuilds
        // it when density changes.
        style.copy(shadow = Shadow(glow, Offset.Zero, with(density) { 7.dp.toPx() }))
    }
    val core = remember(style, glow, density) {
        style.copy(shadow = Shadow(glow, Offset.Zero, with(density) { 3.dp.toPx() }))
    }
    // Box draws children in order, so the halo sits beneath the core; halo layer alpha runs from
    // 0.30 at pulse 0 to 1.0 at pulse 1.
    Box(modifier) {
        // Pulsing halo — purely decorative, hidden from accessibility services.
        // graphicsLayer reads `pulseFraction` inside the layer block so the
        // pulse doesn't trigger a recomposition on every frame.
        Text(
            text,
            Modifier
                .graphicsLayer { alpha = 0.30f + 0.70f * pulseFraction.value }
                .semantics { invisibleToUser() },
            color = glow.copy(alpha = 0.70f),
            style = halo,
        )
        // Adds the description only when one is given.
        Text(
            text,
            if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier,
            color = color,
            style = core,
        )
    }
}
