/*
 * The listener writes straight into the Compose state holders it is given, so the screen sees each
 * accepted fix as it arrives. The route points themselves are kept in RunRoute. A fix that arrives
 * while the run is stopped or paused is ignored entirely.
 */
package com.example.ui.screens

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Receives GPS fixes while a run is active and not paused:
 *  * The first fix starts the route and becomes both the start and the current point.
 *  * Later fixes are added only when their distance from the last route point lies between
 *    0.8 m and 150 m; that distance is then added to the total. A fix more than 150 m away is
 *    added without distance once it lies within 150 m of the fix just before it.
 */
internal class RunLocationListener(
  private val route: RunRoute,
  private val isRunning: MutableState<Boolean>,
  private val isPaused: MutableState<Boolean>,
  private val lastKnownCoordinate: MutableState<GpsCoordinate?>,
  private val startPoint: MutableState<GpsCoordinate?>,
  private val currentPoint: MutableState<GpsCoordinate?>,
  private val totalDistanceMeters: MutableFloatState,
) : LocationListener {

  override fun onLocationChanged(location: Location) {
    // This check comes first, so paused fixes do not even update the last known coordinate.
    if (!isRunning.value || isPaused.value) return

    val coordinate = GpsCoordinate(
      location.latitude,
      location.longitude,
      location.altitude,
    )
    // This is set before the distance filter, so a jump that is rejected below still changes it.
    val previousFix = lastKnownCoordinate.value
    lastKnownCoordinate.value = coordinate

    if (route.isEmpty) {
      route.start(coordinate)
      startPoint.value = coordinate
      currentPoint.value = coordinate
      return
    }

    val previous = route.last ?: return
    val results = FloatArray(1)
    Location.distanceBetween(
      previous.lat,
      previous.lng,
      coordinate.lat,
      coordinate.lng,
      results,
    )
    val segmentMeters = results[0]

    // For example, a fix 0.5 m or 200 m from the last point is dropped, while one 12 m away is
    // kept. A fix more than 150 m away becomes the new last point, without adding distance, when
    // it lies within 150 m of the fix just before it; otherwise the reference point stays.
    if (segmentMeters !in 0.8f..150.0f) {
      if (segmentMeters > 150.0f && previousFix != null) {
        Location.distanceBetween(previousFix.lat, previousFix.lng, coordinate.lat, coordinate.lng, results)
        if (results[0] <= 150.0f) {
          route.add(coordinate)
          currentPoint.value = coordinate
        }
      }
      return
    }

    totalDistanceMeters.floatValue = totalDistanceMeters.floatValue + segmentMeters
    route.add(coordinate)
    currentPoint.value = coordinate
  }
  override fun onProviderDisabled(provider: String) {}
  override fun onProviderEnabled(provider: String) {}
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
