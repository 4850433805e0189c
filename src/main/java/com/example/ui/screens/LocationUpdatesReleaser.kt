/*
 * Only the listener instance passed in is unregistered, so it must be the same one that was
 * registered for updates.
 */
package com.example.ui.screens

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import com.example.util.SafeLog

/** Turns off GPS updates when the screen is left. */
class LocationUpdatesReleaser(
  private val locationManager: LocationManager?,
  private val listener: android.location.LocationListener,
) : DisposableEffectResult {

  override fun dispose() {
    try {
      // A null manager makes this do nothing, and any exception is logged and swallowed.
      locationManager?.removeUpdates(listener)
    } catch (e: Exception) {
      SafeLog.w("WhoCallerRun", "The position updates could not be let go of", e)
    }
  }
}
