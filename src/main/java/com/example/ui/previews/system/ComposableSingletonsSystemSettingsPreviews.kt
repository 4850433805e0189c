/*
 * Holds one composable lambda that draws the settings screen from shared fixtures.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.example.SettingsActions
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.previews.PreviewFixtures
import com.example.ui.screens.SettingsScreen

internal object ComposableSingletonsSystemSettingsPreviewsKt {
  /** The fixture's blocked callers fill the unblock list, and every callback is empty. */
  internal val settingsScreen: @Composable () -> Unit = {
    SettingsScreen(
      userPrefs = UserPreferencesRepository(LocalContext.current),
      actions = SettingsActions({}, {}, {}, {}, {}),
      onOpenTab = {},
      onOpenUsage = {},
      onBackUpContacts = {},
      onClearCache = {},
      blockedCallers = PreviewFixtures.blockedCallers,
      onUnblock = {}
    );
  }
}
