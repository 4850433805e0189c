/*
 * Builds the pieces of a Bluetooth phone-finder screen: a centred message card with an optional
 * button, short phrases for how close a phone is and how long ago it was last seen, and shortcuts
 * into system settings. Signal strength is turned into a closeness band and then into words.
 * Opening Bluetooth settings falls back to this app's own settings page, and a failure there is
 * only logged.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.util.ClosenessBand
import com.example.util.FindMyPhoneSignal
import com.example.util.NearbyPhone
import com.example.util.SafeLog

// Content of the message card: icon, title, body and an optional action button.
@Composable
private fun messageCardContent(
    vector: ImageVector,
    title: String,
    body: String,
    buttonLabel: String?,
    onButtonClick: (() -> Unit)?
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TronIcon(
            vector,
            null,
            modifier = Modifier.size(AppTokens.Icon.xxl),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.titleMd,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
        Text(
            body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.bodyMd,
            textAlign = TextAlign.Center
        )
        // The button and the spacer above it appear only when both the label and the click handler
        // are given; if either is null, the card ends at the body text.
        if (buttonLabel != null && onButtonClick != null) {
            Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
            Button(onClick = onButtonClick, modifier = Modifier.height(AppTokens.Button.height)) {
                Text(buttonLabel, fontSize = AppTokens.Type.labelLg)
            }
        }
    }
}

/**
 * There is no else branch, so every ClosenessBand value must be listed here.
 */
private fun closenessWords(band: ClosenessBand): String = when (band) {
    ClosenessBand.VERY_CLOSE -> "Right here"
    ClosenessBand.CLOSER -> "A few steps away"
    ClosenessBand.WARM -> "Nearby"
    ClosenessBand.FAR -> "Far away"
}

/**
 * The raw signal strength is first mapped to a band through FindMyPhoneSignal.reading, so the
 * thresholds live there rather than in this screen.
 */
private fun closenessWords(phone: NearbyPhone): String =
    closenessWords(FindMyPhoneSignal.reading(phone.signalStrength).band)

/**
 * "Last seen X ago", in whole seconds, minutes or hours, whichever is the
 * largest unit that fits.
 */
private fun lastSeenWords(ageMillis: Long): String {
    // Integer division truncates, and a negative age is clamped to zero. For example, 4_999 ms
    // becomes 4 s, which gives "Signal lost just now".
    val seconds = (ageMillis / 1_000L).coerceAtLeast(0L)
    if (seconds < 5L) return "Signal lost just now"
    if (seconds < 60L) return "Last seen $seconds seconds ago"
    // For example, 3_725_000 ms is 3725 s, which is 62 minutes, so the result is "Last seen 1 hour
    // ago". Hours never roll over into days.
    val minutes = seconds / 60L
    if (minutes < 60L) return "Last seen $minutes ${if (minutes == 1L) "minute" else "minutes"} ago"
    val hours = minutes / 60L
    return "Last seen $hours ${if (hours == 1L) "hour" else "hours"} ago"
}

private fun openBluetoothSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
    val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
        // If the Bluetooth settings screen cannot be started, this app's details page is opened
        // instead.
        openAppSettings(context)
    }
}

private fun openAppSettings(context: Context) {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}")
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
        // When this last fallback is refused, nothing is shown to the user; the failure is only
        // logged.
        SafeLog.w("BluetoothPhoneFinder", "Opening the phone settings was refused")
    }
}
