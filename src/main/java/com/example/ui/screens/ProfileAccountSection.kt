/*
 * The account part of the Profile tab: change the account's name (completeUserProfileBlock, with the
 * account's e-mail), keep a permanent e-mail on the account (bindPermanentEmail),
 * confirm this phone for the account's number (the device session grant), release this phone from
 * the account that holds it (delinkDeviceRequest) and ask for the account's deletion
 * (requestAccountDeletion, after a confirmation). Each answer is shown under the buttons.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.util.SessionAuthManager
import com.example.util.bindPermanentEmail
import com.example.util.completeUserProfileBlock
import com.example.util.delinkDeviceRequest
import com.example.util.requestAccountDeletion
import com.example.util.requestDeviceSessionGrant
import kotlinx.coroutines.launch

@Composable
internal fun ProfileAccountSection(user: SessionAuthManager.UserProfile?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val conflict by SessionAuthManager.deviceConflict.collectAsState()
    var email by remember(user?.email) { mutableStateOf(user?.email.orEmpty()) }
    var name by remember(user?.displayName) { mutableStateOf(user?.displayName.orEmpty()) }
    var answer by remember { mutableStateOf<String?>(null) }
    var confirmDeletion by remember { mutableStateOf(false) }
    val phone = user?.phoneNumber.orEmpty()
    val show: (Boolean, String) -> Unit = { _, text -> answer = text }

    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Account name") }, singleLine = true)
    OutlinedButton(onClick = { user?.let { scope.launch { completeUserProfileBlock(context, it, name.trim(), it.email, show) } } }, enabled = name.isNotBlank()) { Text("Change my name") }
    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = registeredEmailLabel, singleLine = true)
    OutlinedButton(onClick = { scope.launch { bindPermanentEmail(phone, email, context, show) } }) { Text("Keep this e-mail on my account") }
    OutlinedButton(onClick = {
        scope.launch {
            requestDeviceSessionGrant(context, phone, "PROFILE") { grant ->
                answer = if (grant.verificationToken.isNotBlank()) "This phone is confirmed for $phone. ${grant.message}".trim() else grant.message
            }
        }
    }) { Text("Confirm this phone for my number") }
    if (conflict != null) phoneAlreadyLinkedText()
    OutlinedButton(onClick = {
        scope.launch {
            delinkDeviceRequest(conflict ?: SessionAuthManager.DeviceConflict(), context, phone, email) { released, text ->
                answer = if (released) "This phone is released." else text
            }
        }
    }) { Text("Release this phone") }
    OutlinedButton(onClick = { confirmDeletion = true }) { Text("Delete my account", color = MaterialTheme.colorScheme.error) }
    answer?.let { Text(it) }

    if (confirmDeletion) {
        AlertDialog(
            onDismissRequest = { confirmDeletion = false },
            title = { Text("Delete your account?") },
            text = { Text("Your account and its cloud data are scheduled for deletion, and this phone signs out.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeletion = false
                    scope.launch { requestAccountDeletion(user?.authToken.orEmpty(), user?.email.orEmpty(), phone, context, show) }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDeletion = false }, content = notNowButtonContent) },
        )
    }
}
