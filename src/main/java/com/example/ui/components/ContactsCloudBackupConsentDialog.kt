/*
 * Asks what the person agrees to back up to the cloud: contacts and profile, contacts only, or the
 * profile only. The choice goes to onChoose (the host saves it with saveContactsBackupConsent and,
 * for a manual backup, starts the export). When a choice already stands, "Stop sharing" withdraws
 * it through onStopSharing; "Not now" and a tap outside leave everything as it was.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.repository.ContactsBackupConsentScope

/**
 * Backup consent for [action]. [currentScope] is the scope agreed so far (null when none); it is
 * marked, and it enables "Stop sharing".
 */
@Composable
fun ContactsCloudBackupConsentDialog(
    action: ContactsBackupConsentAction,
    currentScope: ContactsBackupConsentScope?,
    onChoose: (ContactsBackupConsentScope) -> Unit,
    onStopSharing: () -> Unit,
    onDismiss: () -> Unit,
) {
    val pieces = ComposableSingletonsContactsCloudBackupConsentDialogKt
    val choices = listOf(
        ContactsBackupConsentScope.ALL to "Back up contacts and my profile",
        ContactsBackupConsentScope.CONTACTS to "Back up contacts only",
        ContactsBackupConsentScope.PROFILE to "Share my profile only",
    )
    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (action == ContactsBackupConsentAction.CHANGE_SCOPE) "Change what you share" else "Back up to the cloud?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Your phone book can be kept in your own cloud directory so it comes back on a new phone. " +
                        "Choose what may leave this phone. You can change this at any time."
                )
                choices.forEach { (scope, label) ->
                    val chosen = scope == currentScope
                    val onClick = { onChoose(scope) }
                    if (chosen) Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text("$label ✓") }
                    else OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label) }
                }
                if (currentScope != null) {
                    TextButton(onClick = onStopSharing, modifier = Modifier.fillMaxWidth(), content = pieces.stopSharingLabel)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = pieces.notNowLabel) },
    )
}
