/*
 * The Marketplace tab: the person's own requests, the nearby providers and the provider settings,
 * one MarketplaceTab each. The provider settings switch the person on as a provider, keep their
 * skills (the ProfileScreenMarketplace* pieces) and the radius they serve.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.launch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MarketplaceScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    BackHandler(onBack = onBack)
    var tab by rememberSaveable { mutableStateOf(MarketplaceTab.MY_REQUESTS) }
    Column(modifier.fillMaxSize()) {
        Text("Marketplace", Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall)
        TabRow(selectedTabIndex = tab.ordinal) {
            MarketplaceTab.entries.forEach { t ->
                Tab(selected = t == tab, onClick = { tab = t }, text = { Text(t.name.lowercase().replace('_', ' ')) })
            }
        }
        if (tab == MarketplaceTab.PROVIDER_SETTINGS) MarketplaceProviderSettings()
    }
}

/** Whether the person offers services, which skills, and how far from them. */
@Composable
private fun MarketplaceProviderSettings() {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val userPrefs = androidx.compose.runtime.remember { com.example.data.repository.UserPreferencesRepository(context.applicationContext) }
    var provider by androidx.compose.runtime.remember { mutableStateOf(userPrefs.isMarketplaceProviderEnabledSync()) }
    var skills by androidx.compose.runtime.remember { mutableStateOf(userPrefs.getMarketplaceProviderSkillsSync()) }
    val storedRadius by userPrefs.marketplaceServiceRadiusKm.collectAsState(initial = 10.0)
    var radius by androidx.compose.runtime.remember(storedRadius) { mutableStateOf(storedRadius.toFloat()) }
    Column(Modifier.padding(16.dp)) {
        androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text("Offer my services", Modifier.weight(1f))
            androidx.compose.material3.Switch(provider, { on -> provider = on; scope.launch { ProfileScreenMarketplaceEnable(userPrefs, on)() } })
        }
        androidx.compose.material3.OutlinedTextField(skills, { skills = it }, label = { Text("My skills") }, singleLine = true)
        androidx.compose.material3.TextButton(onClick = { scope.launch { ProfileScreenMarketplaceSkills(userPrefs, skills.trim())() } }) { Text("Save skills") }
        Text("I serve within ${radius.toInt()} km")
        androidx.compose.material3.Slider(
            value = radius, onValueChange = { radius = it }, valueRange = 1f..100f,
            onValueChangeFinished = { scope.launch { userPrefs.setMarketplaceServiceRadiusKm(radius.toDouble()) } }
        )
    }
}
