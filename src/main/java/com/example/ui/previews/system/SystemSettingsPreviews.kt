/*
 * Previews the settings screen over the preview's own preferences, with actions and callbacks
 * that do nothing.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import com.example.SettingsActions
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.SettingsScreen

@Preview(name = "13 · Settings", showBackground = true)
@Composable
fun SettingsScreenPreview() = PreviewTheme {
	SettingsScreen(
		userPrefs = UserPreferencesRepository(LocalContext.current),
		actions = SettingsActions({}, {}, {}, {}, {}),
		onOpenTab = {}, onOpenUsage = {}, onBackUpContacts = {}, onClearCache = {},
	)
}
