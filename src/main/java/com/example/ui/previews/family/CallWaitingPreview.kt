/*
 * Renders CallWaitingScreen inside PreviewTheme for a sample waiting call over an active one,
 * with every callback a no-op.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewTheme
import com.example.CallWaitingScreen

@Composable
fun CallWaitingScreenPreview() {
    PreviewTheme {
        CallWaitingScreen(
            waitingPhone = "+919812345678",
            waitingName = "Sunrise Hospital",
            waitingSimSlot = 1,
            waitingIsSpam = false,
            activePhone = "+919876543210",
            activeName = "Aarav Sharma",
            activeDurationSeconds = 95,
            activeIsHeld = false,
            canMerge = true,
            isConference = false,
            onHoldAndAnswer = {},
            onMerge = {},
            onDecline = {},
            onEndAndAnswer = {},
            onSuggestName = { _, _ -> },
        )
    }
}
