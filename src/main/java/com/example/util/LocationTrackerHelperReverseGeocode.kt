/*
 * Reverse-geocodes a coordinate pair into a short comma-joined address on the IO dispatcher. On
 * Android 13 and later it uses the listener-based lookup; on older releases it uses the blocking
 * call. Both paths read at most one address and join its thoroughfare, sub-locality, locality and
 * admin area, skipping null or blank parts. A thrown exception yields the formatted coordinates
 * instead.
 */
package com.example.util

import android.content.Context
import android.location.Geocoder
import android.os.Build
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Short address for the location, or its coordinates when geocoding fails. */
private suspend fun reverseGeocode(context: Context, lat: Double, lng: Double): String = withContext(Dispatchers.IO) {
    try {
        val geocoder = Geocoder(context, Locale.getDefault())
        
        // TIRAMISU added the callback overload, and suspendCancellableCoroutine turns its single
        // callback into the suspend result.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            suspendCancellableCoroutine<String> { continuation ->
                geocoder.getFromLocation(lat, lng, 1, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: List<android.location.Address>) {
                        val address = addresses.firstOrNull()
                        continuation.resume(
                            if (address == null) ""
                            else listOfNotNull(
                                address.thoroughfare,
                                address.subLocality,
                                address.locality,
                                address.adminArea
                            ).filter { it.isNotBlank() }.joinToString(", ")
                        )
                    }
                    override fun onError(errorMessage: String?) {
                        // A reported geocoder error resumes with an empty string, not the
                        // coordinate text; only thrown exceptions reach the catch below.
                        continuation.resume("")
                    }
                })
            }
        } else {
            @Suppress("DEPRECATION")
            val addresses = geocoder.getFromLocation(lat, lng, 1)
            // The old call may return null or an empty list, and both give an empty string.
            if (addresses.isNullOrEmpty()) {
                ""
            } else {
                val address = addresses[0]
                // An address whose four parts are all null or blank also joins to an empty string.
                listOfNotNull(
                    address.thoroughfare,
                    address.subLocality,
                    address.locality,
                    address.adminArea
                ).filter { it.isNotBlank() }.joinToString(", ")
            }
        }
    } catch (e: Exception) {
        // Locale.US keeps a dot as decimal separator, so 51.5, -0.12 gives "GPS: 51.50000,
        // -0.12000".
        String.format(Locale.US, "GPS: %.5f, %.5f", lat, lng)
    }
}
