/*
 * The meter is keyed by the run feature's identifier and stops each time the owning effect is
 * disposed.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.FeatureUsageTracker

/** Stops the local usage meter of the run feature when the screen is left. */
class RunMeterStopper(
  private val context: Context,
) : DisposableEffectResult {

  override fun dispose() {
    FeatureUsageTracker.stopLocalMeter(context, "WHOCALLER_RUN")
  }
}
