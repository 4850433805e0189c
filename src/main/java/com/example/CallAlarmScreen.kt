/*
 * The ringing screen of a call alarm: a reminder to call a contact who has not been called within
 * the look-back window, or a plain wake-up when the alarm has no number. It offers calling now,
 * opening a message, a ten-minute snooze and cancelling the alarm.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronHudCaption
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonActionPill
import com.example.ui.theme.TronGold
import com.example.util.PhoneNumberNormalizer

@Composable
fun CallAlarmScreen(
    alarmTitle: String,
    contactName: String,
    targetPhone: String,
    lookbackHours: Int,
    onAttendCall: () -> Unit,
    onSnooze: () -> Unit,
    onOpenMessage: () -> Unit,
    onCancelPermanently: () -> Unit,
) {
    val hasNumber = targetPhone.any { it.isDigit() }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        TronIcon(Icons.Default.Alarm, contentDescription = null, size = 56.dp)
        TronHudCaption(if (hasNumber) "Call reminder" else "Alarm")
        Text(alarmTitle, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        if (hasNumber) {
            Text(contactName, style = MaterialTheme.typography.titleLarge)
            Text(PhoneNumberNormalizer.formatDisplay(targetPhone), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                "No call with $contactName in the last $lookbackHours hours.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            TronNeonActionPill(text = "Call now", onClick = onAttendCall, color = TronGold, active = true, icon = Icons.Default.Call)
            TronNeonActionPill(text = "Message", onClick = onOpenMessage, color = TronGold, icon = Icons.Default.Message)
        }
        TronNeonActionPill(text = "Snooze 10 min", onClick = onSnooze, color = TronGold, icon = Icons.Default.Snooze)
        TextButton(onClick = onCancelPermanently) { Text("Dismiss") }
    }
}
