/*
 * Draws the full-screen hologram viewer for one fixed contact phone and name. onDismiss is empty,
 * so dismissing the viewer does nothing here.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.components.HologramFullScreenViewer

/**
 * Hologram full-screen viewer.
 */
internal object ComposableSingletonsHologramViewerPreviewKt {
  val hologramViewer: @Composable () -> Unit = @Composable() {
    HologramFullScreenViewer(phone = "+15555550102", displayName = "Ravi Menon", onDismiss = {  })
  }
}
