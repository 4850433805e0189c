/*
 * Holds one composable lambda that draws the settings screen from shared fixtures.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewFixtures
import com.example.ui.screens.SettingsScreen

internal object `ComposableSingletons$SystemSettingsPreviewsKt` {
  /**
   * Arguments are positional, so they must match the screen's parameter order, and every callback
   * is empty.
   */
  internal val `lambda$1429532415`: @Composable () -> Unit = {
    SettingsScreen(
      PreviewFixtures.blockedCallers,
      true,
      "High Protection",
      false,
      {},
      {},
      {},
      {},
      setOf("Loan Desk", "Delivery Alert"),
      {},
      {},
      false,
      {}
    );
  }
}
