/*
 * Ties one LocationManager subscription to one suspended coroutine; only onLocationChanged acts,
 * and every other callback is a no-op.
 */
package com.example.util

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * One-fix LocationListener: removes itself on the first fix and resumes the
 * continuation only while it is still active.
 */
@Suppress("OVERRIDE_DEPRECATION")
private class OneFixListener(
    private val manager: LocationManager,
    private val continuation: CancellableContinuation<Location?>
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Unsubscribing before resuming means only the first fix is taken, even if the provider
        // keeps delivering.
        manager.removeUpdates(this)
        if (continuation.isActive) continuation.resume(location)
    }

    /**
     * Provider changes are ignored, so a disabled provider leaves the coroutine waiting until it
     * is cancelled.
     */
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
