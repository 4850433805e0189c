/*
 * Holds two composable lambdas that draw billing screens: the lock screen reads shared sample
 * data, and the paywall gets only an empty callback.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import com.example.ui.screens.OutstandingPaymentLockScreen
import com.example.ui.screens.UsagePaywallScreen

internal object `ComposableSingletons$SystemBillingPreviewsKt` {
  internal val `lambda$278744361`: @Composable () -> Unit = {
    UsagePaywallScreen({});
  }
  internal val `lambda$924550511`: @Composable () -> Unit = {
    OutstandingPaymentLockScreen(sampleBillingCycle);
  }
}
