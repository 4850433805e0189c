/*
 * Draws three stateless pieces of a Bluetooth phone-finder screen: a pill badge for how close the
 * phone is, a four-bar strength meter, and a card asking for Bluetooth permission. Each takes
 * everything it shows as parameters, so the caller owns the signal state, permission flag and
 * button actions. With no signal, the badge and bars switch to muted theme colours instead of
 * hiding.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.GlassmorphicCard
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.util.ClosenessBand

/**
 * While a signal exists the pill shows closenessWords for the band; otherwise it shows a fixed
 * "Signal lost" label and ignores band.
 */
@Composable
private fun ClosenessBadge(band: ClosenessBand, hasSignal: Boolean) {
    val colors = MaterialTheme.colorScheme
    // Background and text colour are picked as a pair, so the text always uses its container's
    // matching on-colour.
    val (bg, fg) = if (hasSignal) {
        colors.primaryContainer to colors.onPrimaryContainer
    } else {
        // Greyed-out, neutral — never a danger colour for "no signal".
        colors.surfaceVariant to colors.onSurfaceVariant
    }
    Surface(shape = AppShape.pill, color = bg) {
        Text(
            text = if (hasSignal) closenessWords(band) else "Signal lost",
            color = fg,
            style = AppTokens.Type.labelMd,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}

/**
 * Four ascending bars, the filled count tracking signal strength. Greyed
 * entirely when there is no signal.
 */
@Composable
private fun SignalBars(level: Int, active: Boolean) {
    val filledColor = MaterialTheme.colorScheme.primary
    // Bars under the level with no active signal keep 0.4 alpha, unlike the 0.2 of empty bars, so
    // the last known strength stays readable.
    val idleFilledColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
    val emptyColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f)
    Row(
        modifier = Modifier.height(24.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Heights rise by 5 dp per bar; the 24 dp Row with bottom alignment makes them grow upward
        // from one baseline.
        val heights = listOf(7, 12, 17, 22)
        heights.forEachIndexed { index, h ->
            Box(
                modifier = Modifier
                    .width(5.dp)
                    .height(h.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        when {
                            // The order matters because when takes the first match. For level 2,
                            // bars 0 and 1 are primary when active and faint when not, while bars
                            // 2 and 3 are empty. A level of 0 or less fills none, and 4 or more
                            // fills all.
                            index < level && active -> filledColor
                            index < level -> idleFilledColor
                            else -> emptyColor
                        }
                    )
            )
        }
    }
}

/**
 * The card never requests anything itself; it hands both actions to the caller and reflects the
 * granted flag in its text and Grant button.
 */
@Composable
private fun PermissionGate(granted: Boolean, onRequest: () -> Unit, onOpenSettings: () -> Unit) {
    GlassmorphicCard(
        modifier = Modifier
            .padding(horizontal = AppTokens.Spacing.screenH)
            .testTag("bluetooth_finder_permission"),
        shape = AppShape.innerPanel
    ) {
        Text(
            text = "Find My Phone needs Bluetooth permission",
            style = AppTokens.Type.titleMd,
            color = MaterialTheme.colorScheme.onSurface
        )
        Text(
            text = if (granted) "Permission granted." else
                "Nearby Devices (Android 12+) is required to scan for the registered " +
                    "phone. The tool never pairs, never needs GPS, and never reads your " +
                    "call log or contacts.",
            style = AppTokens.Type.bodySm,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Disabled once granted so the request cannot fire again, while Settings stays enabled
            // in both states.
            Button(
                onClick = onRequest,
                enabled = !granted,
                modifier = Modifier
                    .weight(1f)
                    .testTag("bluetooth_finder_grant")
            ) {
                Text(if (granted) "Granted" else "Grant")
            }
            OutlinedButton(
                onClick = onOpenSettings,
                modifier = Modifier.weight(1f)
            ) { Text("Settings") }
        }
    }
}
