/*
 * The prominent disclosure shown before the contact list may leave the phone: what is uploaded and
 * why, and a privacy note. "Allow contact sync" agrees (onAgree); "Keep contacts on this phone"
 * declines (onKeepOnPhone). Closing the dialog any other way decides nothing.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Contacts disclosure: [onAgree] or [onKeepOnPhone]; [onDismiss] closes without a choice. */
@Composable
fun ContactsProminentDisclosureDialog(
    onAgree: () -> Unit,
    onKeepOnPhone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val pieces = ComposableSingletonsContactsProminentDisclosureDialogKt
    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Your contacts and our cloud", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                pieces.dataCollectionText(this)
                pieces.privacyCommitmentText(this)
            }
        },
        confirmButton = { Button(onClick = onAgree) { Text("Allow contact sync") } },
        dismissButton = { TextButton(onClick = onKeepOnPhone) { Text("Keep contacts on this phone") } },
    )
}
