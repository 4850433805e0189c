/*
 * Click handler that plays a haptic tick, then calls launchMeetRoom with the held Context; it
 * carries no contact data.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class LaunchMeetRoomAction(
    private val haptic: HapticFeedback,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        launchMeetRoom(context)
    }
}
