/*
 * The map is read through a shared state holder at disposal, so whichever MapView that holder has
 * by then is paused and detached.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.util.SafeLog
import org.osmdroid.views.MapView

/**
 * Gives the run map back when the screen is left — pausing it and detaching it.
 */
class RunRouteMapReleaser(
  private val mapViewRef: MutableState<MapView?>,
) : DisposableEffectResult {

  override fun dispose() {
    try {
      // Pause runs before detach, and a null holder makes both calls do nothing.
      mapViewRef.value?.onPause()
      mapViewRef.value?.onDetach()
    } catch (e: Exception) {
      // Best effort. The screen is off the composition either way.
      SafeLog.w("WhoCallerRun", "The run map could not be released", e)
    }
  }
}
