/*
 * Holds one composable lambda that draws the onboarding screen with a do-nothing callback.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import com.example.ui.screens.AuthOnboardingScreen

internal object ComposableSingletonsSystemAuthPreviewsKt {
  internal val authOnboardingScreen: @Composable () -> Unit = {
    AuthOnboardingScreen({});
  }
}
