/*
 * The personal apps menu (APPS_STORE): every entry of the personal-app catalogue, each opening its
 * app or tab through the actions the main screen hands in.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.clickable
import com.example.ui.components.PersonalAppMenuActions
import com.example.ui.components.personalAppMenuEntries
import com.example.ui.theme.WhoCallerThemeStyle

@Composable
fun WhoCallerAppsScreen(actions: PersonalAppMenuActions, onBack: () -> Unit, modifier: Modifier = Modifier) {
    BackHandler(onBack = onBack)
    val entries = personalAppMenuEntries(actions, WhoCallerThemeStyle.isTron())
    LazyColumn(modifier.fillMaxSize()) {
        items(entries, key = { it.id }) { entry ->
            ListItem(
                headlineContent = { Text(entry.label) },
                supportingContent = { Text(entry.subtitle) },
                leadingContent = { Icon(entry.icon, contentDescription = null) },
                modifier = Modifier.clickable(enabled = entry.isAvailable, onClick = entry.onSelect)
            )
        }
    }
}
