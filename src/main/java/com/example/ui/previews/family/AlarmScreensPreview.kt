/*
 * Renders each alarm screen variant (health ringing, call, meme and video) inside PreviewTheme, so
 * each can be viewed on its own without any alarm running.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewTheme

@Composable
fun FamilyHealthAlarmRingingScreenPreview() {
    PreviewTheme {
        // Dismiss and snooze are empty lambdas, so tapping either does nothing here. The other
        // three previews use the same pattern.
        FamilyHealthAlarmRingingScreen(
            onDismiss = {},
            onSnooze = {},
        )
    }
}

@Composable
fun CallAlarmScreenPreview() {
    PreviewTheme {
        CallAlarmScreen(
            onDismiss = {},
            onSnooze = {},
        )
    }
}

@Composable
fun MemeAlarmScreenPreview() {
    PreviewTheme {
        MemeAlarmScreen(
            onDismiss = {},
            onSnooze = {},
        )
    }
}

@Composable
fun VideoAlarmScreenPreview() {
    PreviewTheme {
        VideoAlarmScreen(
            onDismiss = {},
            onSnooze = {},
        )
    }
}
