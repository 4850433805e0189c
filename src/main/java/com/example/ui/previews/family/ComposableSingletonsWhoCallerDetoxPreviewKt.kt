/*
 * Draws the detox screen with its single callback left empty, so that action does nothing.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.screens.WhoCallerDetoxScreen

/**
 * Who Caller Detox screen.
 */
internal object ComposableSingletonsWhoCallerDetoxPreviewKt {
  val whoCallerDetoxScreen: @Composable () -> Unit = @Composable() {
    WhoCallerDetoxScreen({  })
  }
}
