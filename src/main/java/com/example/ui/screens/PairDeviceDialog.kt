/*
 * Shows a staff device's pairing token so the staff member can type it on that phone to join the
 * team. The token is selectable, so it can be copied.
 */
package com.example.ui.screens

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

@Composable
fun PairDeviceDialog(
    pairingToken: String,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Pair a staff phone") },
        text = {
            Column {
                Text("On the staff phone, open WhoCaller, choose to join a team and enter this code:")
                SelectionContainer {
                    Text(
                        pairingToken,
                        modifier = Modifier.testTag("pairing_token"),
                        style = MaterialTheme.typography.headlineSmall,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}
