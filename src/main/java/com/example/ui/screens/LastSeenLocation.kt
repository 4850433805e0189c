/*
 * Only cached fixes are read and no new location request is made, so the result can be stale.
 */
package com.example.ui.screens

import android.location.Location
import android.location.LocationManager
import com.example.util.SafeLog

/**
 * The last position the phone knows, taken from GPS first and from the network otherwise.
 * Returns null when neither is known or the permission is missing.
 */
@Suppress("MissingPermission")
internal fun lastSeenLocation(locationManager: LocationManager?): Location? {
  return try {
    // A null manager gives null from both lookups, and the network provider is asked only when GPS
    // has nothing.
    locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
      ?: locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
  } catch (e: SecurityException) {
    SafeLog.w("WhoCallerRun", "The last known place could not be read", e)
    null
  }
}
