/*
 * The permission gate a new person meets first: it explains why caller names and call alerts need
 * the phone, call-log and contacts permissions, asks for them, sends a person who has refused them
 * before to the phone's settings, and lets them carry on without.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * [permissionsGranted] is whether the essential permissions are held; [askedBefore] is whether the
 * phone has already asked for them, in which case it may no longer show its own prompt.
 */
@Composable
fun PermissionGateScreen(
    permissionsGranted: Boolean,
    askedBefore: Boolean,
    onRequestPermissions: () -> Unit,
    onOpenSettings: () -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Let WhoCaller see who is calling", style = MaterialTheme.typography.headlineSmall)
        Text("1. Phone — to know when a call rings.\n2. Call history — to show who called.\n3. Contacts — to show names you saved.")
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
            ComposableSingletonsPermissionGateScreen.contactsWarningBanner(this)
        }
        if (!permissionsGranted) {
            Button(onClick = onRequestPermissions, Modifier.fillMaxWidth(), content = ComposableSingletonsPermissionGateScreen.acceptAndContinueButtonContent)
            if (askedBefore) {
                OutlinedButton(onClick = onOpenSettings, Modifier.fillMaxWidth(), content = ComposableSingletonsPermissionGateScreen.setInPhoneSettingsLabel)
            }
        }
        OutlinedButton(onClick = onContinue, Modifier.fillMaxWidth(), content = ComposableSingletonsPermissionGateScreen.continueWithoutContactsButtonContent)
        TextButton(onClick = onContinue, content = ComposableSingletonsPermissionGateScreen.backToAppLabel)
    }
}

/** The gate with one action that asks for the permissions. */
@Composable
fun PermissionGateScreen(onGrantRequested: () -> Unit) =
    PermissionGateScreen(false, false, onRequestPermissions = onGrantRequested, onOpenSettings = {}, onContinue = {})
