/*
 * The admin portal tab. Its business data shows only to a signed-in administrator, as
 * AdminPortalAccess decides; the administrator password, checked by the backend, confirms one. It
 * names the account the portal speaks for (the resolved phone and email) and lets the local usage
 * audit be checked against the account. Unlocked, it shows the dashboard (AdminDashboard); locked,
 * it offers the way to the apps hub and back.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.launch
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.util.AdminPortalAccess
import com.example.util.AdminPortalAccessState
import com.example.util.SessionAuthManager

@Composable
fun MasterAdminPortalScreen(onBack: () -> Unit, onOpenDrive: () -> Unit, modifier: Modifier = Modifier, onOpenApps: () -> Unit = {}) {
    BackHandler(onBack = onBack)
    val user by SessionAuthManager.currentUser.collectAsState()
    // The administrator password is checked by the backend; applyAdministratorCheck takes its answer.
    val administratorPassword = remember { mutableStateOf("") }
    val isCheckingAdministrator = remember { mutableStateOf(false) }
    val administratorVerified = remember { mutableStateOf(false) }
    val administratorError = remember { mutableStateOf<String?>(null) }
    val access = AdminPortalAccess.evaluate(signedIn = user != null, administratorVerified = administratorVerified.value)
    val allowed = AdminPortalAccess.mayShowBusinessData(signedIn = user != null, administratorVerified = administratorVerified.value)
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val identity by androidx.compose.runtime.produceState("" to "", context) { produceResolvedIdentity(context) }
    // Once unlocked the dashboard scrolls its own lists, so the screen itself scrolls only while locked.
    Column(modifier.fillMaxSize().then(if (allowed) Modifier else Modifier.verticalScroll(rememberScrollState())).padding(16.dp)) {
        Text("Admin portal", style = MaterialTheme.typography.headlineSmall)
        Text(listOf(identity.first, identity.second).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "No account on this phone" })
        TextButton(onClick = { scope.launch { reconcileAuditAndNotify(context) } }) { Text("Check my records against my account") }
        if (!allowed) Text(AdminPortalAccess.messageFor(access))
        else TextButton(onClick = onOpenDrive) { Text("Open the company drive") }
        if (access == AdminPortalAccessState.ADMIN_REQUIRED) {
            OutlinedTextField(
                value = administratorPassword.value,
                onValueChange = { administratorPassword.value = it },
                label = ComposableSingletonsMasterAdminPortalScreenKt.adminPasswordLabel,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                enabled = !isCheckingAdministrator.value,
            )
            administratorError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                enabled = administratorPassword.value.isNotEmpty() && !isCheckingAdministrator.value,
                onClick = {
                    isCheckingAdministrator.value = true
                    scope.launch {
                        val (confirmed, failure) = checkAdministratorPassword(administratorPassword.value)
                        applyAdministratorCheck(confirmed, failure, isCheckingAdministrator, administratorPassword, administratorVerified, administratorError)
                    }
                },
            ) { Text(if (isCheckingAdministrator.value) "Checking…" else "Unlock the portal") }
        }
        if (!allowed) Row {
            Button(onClick = onOpenApps, content = ComposableSingletonsMasterAdminPortalScreenKt.appsAiHubButtonContent)
            TextButton(onClick = onBack, content = ComposableSingletonsMasterAdminPortalScreenKt.goBackText)
        }
        if (allowed) AdminDashboard(Modifier.weight(1f))
    }
}
