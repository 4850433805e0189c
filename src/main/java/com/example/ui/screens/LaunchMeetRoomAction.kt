/*
 * Click handler that plays a haptic tick, then calls launchMeetRoom with the held Context; it
 * carries no contact data.
 */
package com.example.ui.screens

import com.example.util.SafeLog
import android.net.Uri
import android.content.Intent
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

/** Opens a new Google Meet room (the Meet app when installed, else the browser). */
internal fun launchMeetRoom(context: Context) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.google.com/new")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
        .onFailure { SafeLog.w("LaunchMeetRoomAction", "No app could open the meeting room", it) }
}
