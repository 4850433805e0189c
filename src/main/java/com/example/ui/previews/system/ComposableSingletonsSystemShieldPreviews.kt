/*
 * Holds two composable lambdas: one draws the spam shield screen from filtered sample callers, and
 * the other draws the admin portal with empty callbacks.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewFixtures
import com.example.ui.screens.MasterAdminPortalScreen
import com.example.ui.screens.SpamShieldScreen

internal object ComposableSingletonsSystemShieldPreviewsKt {
  /**
   * The screen gets an empty list when no sample caller is spam.
   */
  internal val spamShieldScreen: @Composable () -> Unit = {
    // Only callers flagged as spam are listed on the shield screen
    SpamShieldScreen(
      PreviewFixtures.sampleCallers.filter { it.isSpam },
      true,
      "High Protection",
      {},
      {},
      {},
      {}
    );
  }
  internal val masterAdminPortalScreen: @Composable () -> Unit = {
    MasterAdminPortalScreen({}, {});
  }
}
