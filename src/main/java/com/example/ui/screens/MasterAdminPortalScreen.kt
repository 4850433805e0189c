/*
 * The admin portal tab. Its business data shows only to a signed-in administrator, as
 * AdminPortalAccess decides. It names the account the portal speaks for (the resolved phone and
 * email) and lets the local usage audit be checked against the account.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.launch
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.util.AdminPortalAccess
import com.example.util.SessionAuthManager

@Composable
fun MasterAdminPortalScreen(onBack: () -> Unit, onOpenDrive: () -> Unit, modifier: Modifier = Modifier) {
    BackHandler(onBack = onBack)
    val user by SessionAuthManager.currentUser.collectAsState()
    val allowed = AdminPortalAccess.mayShowBusinessData(signedIn = user != null, administratorVerified = false)
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val identity by androidx.compose.runtime.produceState("" to "", context) { produceResolvedIdentity(context) }
    Column(modifier.fillMaxSize().padding(16.dp)) {
        Text("Admin portal", style = MaterialTheme.typography.headlineSmall)
        Text(listOf(identity.first, identity.second).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "No account on this phone" })
        TextButton(onClick = { scope.launch { reconcileAuditAndNotify(context) } }) { Text("Check my records against my account") }
        if (!allowed) Text("Only a verified administrator can open the portal.")
        else TextButton(onClick = onOpenDrive) { Text("Open the company drive") }
        if (allowed) AdminReceivablesSection(Modifier.weight(1f))
    }
}
