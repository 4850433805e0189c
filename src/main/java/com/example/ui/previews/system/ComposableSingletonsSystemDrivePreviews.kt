/*
 * Holds two composable lambdas, each drawing a screen whose sole argument is an empty callback, so
 * its action has no effect.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import com.example.ui.screens.SmsComingSoonScreen
import com.example.ui.screens.WhoCallerDriveScreen

internal object ComposableSingletonsSystemDrivePreviewsKt {
  internal val whoCallerDriveScreen: @Composable () -> Unit = {
    WhoCallerDriveScreen({});
  }
  internal val smsComingSoonScreen: @Composable () -> Unit = {
    SmsComingSoonScreen({});
  }
}
