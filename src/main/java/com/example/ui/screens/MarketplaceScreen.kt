/*
 * The Marketplace tab: the person's own requests, the nearby providers and the provider settings,
 * one MarketplaceTab each.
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
    }
}
