/*
 * The Profile tab: who is signed in (name, email, phone), the marketplace-provider switch and
 * skills, the public profile (ProfilePublicSection) and taking it down, the account actions (ProfileAccountSection) and the
 * sign-out action.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.util.SessionAuthManager

@Composable
fun ProfileScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user by SessionAuthManager.currentUser.collectAsState()
    Column(modifier.fillMaxSize().verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(user?.displayName.orEmpty().ifBlank { "My profile" }, style = MaterialTheme.typography.headlineSmall)
        Text(user?.email.orEmpty())
        Text(user?.phoneNumber.orEmpty())
        val userPrefs = androidx.compose.runtime.remember { com.example.data.repository.UserPreferencesRepository(context.applicationContext) }
        var provider by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(userPrefs.isMarketplaceProviderEnabledSync()) }
        var skills by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(userPrefs.getMarketplaceProviderSkillsSync()) }
        var published by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(userPrefs.isUserProfilePublishedSync()) }
        androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text("Offer my services in the marketplace", Modifier.weight(1f))
            androidx.compose.material3.Switch(provider, { on -> provider = on; scope.launch { ProfileScreenMarketplaceEnable(userPrefs, on)() } })
        }
        if (provider) {
            androidx.compose.material3.OutlinedTextField(
                skills, { skills = it }, label = { Text("My skills") }, singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedButton(onClick = { scope.launch { ProfileScreenMarketplaceSkills(userPrefs, skills.trim())() } }) { Text("Save skills") }
        }
        ProfilePublicSection(user, userPrefs, onPublished = { published = true })
        if (published) {
            OutlinedButton(onClick = { published = false; scope.launch { ProfileScreenUnpublish(userPrefs)() } }) { Text("Mark my profile unpublished on this phone only") }
        }
        ProfileAccountSection(user)
        OutlinedButton(onClick = { scope.launch { SessionAuthManager.logout(context) } }) { Text("Sign out") }
    }
}
