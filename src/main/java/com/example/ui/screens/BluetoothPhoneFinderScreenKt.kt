/*
 * Two private composables for a Bluetooth phone finder screen: a dialog for naming a found phone
 * and a radar panel that shows how close the nearest phone is. The dialog keeps its own draft of
 * the name and only reports it back through the caller's callbacks. The panel runs two endless
 * animations, builds its two text lines from the strongest phone, and hands all of it to
 * radarContentScope inside a tagged glass card.
 */
package com.example.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.ui.components.GlassmorphicCard
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.util.NearbyPhone

/**
 * Holds no state beyond the draft text; the caller decides what renaming, clearing or dismissing
 * does.
 */
@Composable
private fun RenamePhoneDialog(
    currentLabel: String,
    deviceCode: String,
    onRename: (String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft is seeded once from currentLabel, because remember has no key; if currentLabel
    // changes while the dialog is open, the field keeps the typed text.
    var name by remember { mutableStateOf(currentLabel) }

    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        title = { BluetoothPhoneFinderScreenLabels.renameTitle() },
        text = {
            Column {
                Text(
                    "Give the phone a name you will recognise, so you can look for it by that name.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelMd,
                )
                Spacer(Modifier.height(AppTokens.Spacing.sm))
                OutlinedTextField(
                    value = name,
                    onValueChange = { newValue -> name = newValue },
                    placeholder = { BluetoothPhoneFinderScreenLabels.nameLabel() },
                    singleLine = true,
                    shape = AppShape.pill,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(AppTokens.Spacing.xs))
                Text(
                    "Device code $deviceCode",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelSm,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onRename(name) }) {
                // The confirm button sends the draft exactly as typed, with no trimming, so a
                // blank or space-padded name reaches onRename unchanged.
                BluetoothPhoneFinderScreenLabels.renameConfirm()
            }
        },
        dismissButton = {
            Row {
                // Clear is shown only when a label already exists; an empty or whitespace-only
                // label hides it, leaving Cancel alone.
                if (currentLabel.isNotBlank()) {
                    TextButton(onClick = onClear) { BluetoothPhoneFinderScreenLabels.clearName() }
                }
                TextButton(onClick = onDismiss) { BluetoothPhoneFinderScreenLabels.cancelName() }
            }
        },
    )
}

/**
 * closeness appears in the text only when strongest is non-null; otherwise the panel shows a
 * waiting state.
 */
@Composable
private fun RadarPanel(closeness: Int, strongest: NearbyPhone?) {
    val primary = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Continuous sweep + pulse.
    val sweepTransition = rememberInfiniteTransition(label = "nearby_sweep")
    // One full turn takes 2600 ms at constant speed, then the angle jumps from 360 back to 0.
    val sweepAngle by sweepTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(2600, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "sweep_angle",
    )
    val pulseTransition = rememberInfiniteTransition(label = "nearby_pulse")
    // Rises from 0 to 1 over 1500 ms and then falls back, so one full pulse takes 3 seconds.
    val pulse by pulseTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1500, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "pulse",
    )

    // With no phone in reach the centre shows "Listening"; otherwise closenessWords describes the
    // strongest phone.
    val centreWords = strongest?.let { closenessWords(it) } ?: "Listening"
    // For example, closeness 73 gives "How close 73%"; with no phone the number is ignored.
    val secondaryLine = if (strongest != null) "How close $closeness%" else "No phone in reach yet"

    // The test tag lets UI tests find the panel; the animated values are passed on to
    // radarContentScope along with the text.
    GlassmorphicCard(
        modifier = Modifier.testTag("bluetooth_finder_radar"),
        shape = AppShape.innerPanel,
    ) { radarContentScope(centreWords, secondaryLine, strongest, muted, primary, sweepAngle, closeness, pulse) }
}
