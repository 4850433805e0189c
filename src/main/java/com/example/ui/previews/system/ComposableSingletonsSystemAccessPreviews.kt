/*
 * Holds three composable lambdas that each draw one screen with fixed arguments and empty
 * callbacks, so no real state or navigation is needed.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import com.example.BuildExpiryBlockScreen
import com.example.ui.screens.ForceUpdateLockScreen
import com.example.ui.screens.PermissionGateScreen

internal object `ComposableSingletons$SystemAccessPreviewsKt` {
  /**
   * Both flags are false, and every action callback does nothing.
   */
  internal val `lambda$-146315609`: @Composable () -> Unit = {
    PermissionGateScreen(
      false,
      false,
      onRequestPermissions = {},
      onOpenSettings = {},
      onContinue = {}
    );
  }
  internal val `lambda$514029854`: @Composable () -> Unit = {
    ForceUpdateLockScreen(sampleUpdateInfo);
  }
  internal val `lambda$306395221`: @Composable () -> Unit = {
    BuildExpiryBlockScreen(63L, {});
  }
}
