/*
 * Draws run controls for an outdoor run screen: a private status row with a colored dot and a
 * waypoint label, and a FlowRowScope extension that lays out the start, pause/resume and end
 * buttons. Both branch on an `active` flag, which picks themed Tron tokens and neon buttons, or
 * plain Material 3 buttons with literal colors. The button composable only reads `isRunning` and
 * `isPaused` and forwards every click to a callback, so the caller must update those states for
 * the layout to change.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonButton
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.tronAmber
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronOnline
import com.example.ui.theme.tronRed

// Status row beside the run title: a colored dot and the waypoint count.
@Composable
private fun WaypointStatusRow(
    active: Boolean,
    isRunning: Boolean,
    isPaused: Boolean,
    waypointsCount: Int
) {
    // The dot color depends on both flags, but the label depends only on `isRunning`, so a paused
    // run with 12 waypoints shows the amber dot next to "12 Waypoints".
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Status dot: green while running, amber otherwise
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(
                    if (isRunning && !isPaused) {
                        // The inactive literal here is the same one used for the inactive start
                        // button's container, so the dot and that button match.
                        if (active) tronOnline else Color(0xFF10B981)
                    } else {
                        // This branch covers both an idle screen and a paused run.
                        if (active) tronAmber else Color(0xFFF59E0B)
                    }
                )
        )
        Spacer(Modifier.width(6.dp))
        // "Ready" appears whenever `isRunning` is false, even if `isPaused` is still true; the
        // count is printed as given, so 0 reads "0 Waypoints".
        Text(
            if (isRunning) "$waypointsCount Waypoints" else "Ready",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Row of run control buttons: start before a run, pause/resume and end during one.
@Composable
fun androidx.compose.foundation.layout.FlowRowScope.RunControlButtons(
    isRunning: androidx.compose.runtime.MutableState<Boolean>,
    isPaused: androidx.compose.runtime.MutableState<Boolean>,
    active: Boolean,
    onStartRun: () -> Unit,
    onPauseRun: () -> Unit,
    onStopRun: () -> Unit
) {
    // Reading `.value` during composition makes this recompose when the caller flips the state.
    if (!isRunning.value) {
        if (active) {
            // Full width rather than weight, so inside the FlowRow the start button takes a whole
            // line.
            TronNeonButton(
                text = "Start Outdoor Run",
                icon = Icons.Default.PlayArrow,
                onClick = onStartRun,
                color = tronGold,
                modifier = Modifier.fillMaxWidth().height(54.dp)
            )
        } else {
            androidx.compose.material3.Button(
                onClick = onStartRun,
                shape = AppShape.cut(26.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF10B981)
                ),
                contentPadding = AppTokens.Button.contentPaddingCompact,
                modifier = Modifier.fillMaxWidth().height(54.dp)
            ) {
                Text("Start Outdoor Run", fontWeight = FontWeight.Bold)
            }
        }
    } else {
        // While running, two buttons each take `weight(1f)`, so they split the row width in half.
        if (active) {
            // One callback serves both Pause and Resume; only the label and icon flip, so
            // `onPauseRun` must toggle `isPaused` itself.
            TronNeonButton(
                text = if (isPaused.value) "Resume" else "Pause",
                icon = if (isPaused.value) Icons.Default.PlayArrow else Icons.Default.Pause,
                onClick = onPauseRun,
                color = tronGoldBright,
                modifier = Modifier.weight(1f).height(54.dp)
            )
        } else {
            // The outlined variant keeps default colors, unlike the filled start and end buttons.
            androidx.compose.material3.OutlinedButton(
                onClick = onPauseRun,
                shape = AppShape.cut(26.dp),
                contentPadding = AppTokens.Button.contentPaddingCompact,
                modifier = Modifier.weight(1f).height(54.dp)
            ) {
                // The content description is null because the text beside the icon already labels
                // the button.
                TronIcon(if (isPaused.value) Icons.Default.PlayArrow else Icons.Default.Pause, null)
                Spacer(Modifier.width(6.dp))
                // `maxLines = 1` keeps the label from wrapping inside a half-width button.
                Text(if (isPaused.value) "Resume" else "Pause", fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }

        // End Run is shown whether or not the run is paused.
        if (active) {
            TronNeonButton(
                text = "End Run",
                icon = Icons.Default.Stop,
                onClick = onStopRun,
                color = tronRed,
                modifier = Modifier.weight(1f).height(54.dp)
            )
        } else {
            // The inactive end button uses a literal container color instead of the `tronRed`
            // token.
            androidx.compose.material3.Button(
                onClick = onStopRun,
                shape = AppShape.cut(26.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFEF4444)
                ),
                contentPadding = AppTokens.Button.contentPaddingCompact,
                modifier = Modifier.weight(1f).height(54.dp)
            ) {
                // Icon, spacer and text follow the same layout as the inactive pause button, so
                // both halves line up.
                TronIcon(Icons.Default.Stop, null)
                Spacer(Modifier.width(6.dp))
                Text("End Run", fontWeight = FontWeight.Bold)
            }
        }
    }
}
