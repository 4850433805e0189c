/*
 * The call-waiting panel the call screen lays over a call in progress: who is waiting (name,
 * number, SIM, spam flag), the call that is talking (name, number, duration, held), and the four
 * choices CallManager offers for the pair — hold and answer, merge, decline, end and answer. An
 * unknown waiting caller can be given a name on the spot.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.SuggestNameDialog
import com.example.ui.components.TronHudCaption
import com.example.ui.theme.TronRed
import com.example.util.PhoneNumberNormalizer

/**
 * [canMerge] offers the conference choice; [isConference] says the talking side is already one.
 * [onSuggestName] receives the waiting number and the name the user typed.
 */
@Composable
fun CallWaitingScreen(
    waitingPhone: String,
    waitingName: String,
    waitingSimSlot: Int,
    waitingIsSpam: Boolean,
    activePhone: String,
    activeName: String,
    activeDurationSeconds: Int,
    activeIsHeld: Boolean,
    canMerge: Boolean,
    isConference: Boolean,
    onHoldAndAnswer: () -> Unit,
    onMerge: () -> Unit,
    onDecline: () -> Unit,
    onEndAndAnswer: () -> Unit,
    onSuggestName: (phone: String, name: String) -> Unit,
) {
    var suggesting by remember { mutableStateOf(false) }
    val waitingLabel = vettedNameFor(waitingName, waitingPhone)
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TronHudCaption("Call waiting · SIM $waitingSimSlot")
            Text(
                waitingLabel.ifBlank { PhoneNumberNormalizer.formatDisplay(waitingPhone) },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            if (waitingLabel.isNotBlank()) Text(PhoneNumberNormalizer.formatDisplay(waitingPhone))
            if (waitingIsSpam) Text("Reported as spam", color = TronRed, fontWeight = FontWeight.Bold)
            if (waitingLabel.isBlank() && waitingPhone.isNotBlank()) {
                Box(Modifier.clickable { suggesting = true }) { ComposableSingletonsCallActivityKt.suggestNamePrompt() }
            }
            Text(
                buildString {
                    append(if (isConference) "Conference" else vettedNameFor(activeName, activePhone).ifBlank { PhoneNumberNormalizer.formatDisplay(activePhone) })
                    append(if (activeIsHeld) " · on hold" else " · %02d:%02d".format(activeDurationSeconds / 60, activeDurationSeconds % 60))
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onHoldAndAnswer, content = ComposableSingletonsCallActivityKt.holdAndAnswerLabel)
                if (canMerge) OutlinedButton(onClick = onMerge, content = ComposableSingletonsCallActivityKt.compactMergeLabel)
                OutlinedButton(onClick = onDecline, content = ComposableSingletonsCallActivityKt.compactDeclineLabel)
            }
            OutlinedButton(onClick = onEndAndAnswer) { Text("End current & answer") }
        }
    }
    if (suggesting) {
        SuggestNameDialog(
            phone = waitingPhone,
            onDismiss = { suggesting = false },
            onConfirm = { phone, name ->
                suggesting = false
                onSuggestName(phone, name)
            },
        )
    }
}
