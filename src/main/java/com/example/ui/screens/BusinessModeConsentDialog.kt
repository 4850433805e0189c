/*
 * The consent dialog shown before the app switches into business mode for an organisation: what
 * business mode shares with the organisation, a confirm and a dismiss, and - when the phone already
 * belongs to an organisation - a way to revoke that.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.theme.AppTokens

/**
 * Asks to turn business mode on for the organisation [activeOrgId], where this user holds
 * [activeOrgRole]. onRevoke is offered only when an organisation is set.
 */
@Composable
fun BusinessModeConsentDialog(
    activeOrgId: String,
    activeOrgRole: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onRevoke: () -> Unit,
) {
    val hasOrg = activeOrgId.isNotBlank()
    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Turn on business mode") } },
        dismissButton = {
            Column {
                if (hasOrg) TextButton(onClick = onRevoke) { Text("Leave organisation") }
                TextButton(onClick = onDismiss) { Text("Not now") }
            }
        },
        title = { Text("Business mode", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm)) {
                if (hasOrg) {
                    Text(
                        "Organisation $activeOrgId" + if (activeOrgRole.isNotBlank()) " · $activeOrgRole" else "",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    "Business mode keeps your work contacts, enquiries, leads and work calls in the " +
                        "organisation's shared CRM, where your organisation's admins can see them. " +
                        "Personal contacts and calls stay on this phone."
                )
            }
        },
    )
}
