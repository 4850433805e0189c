/*
 * Stops the manager's updates to the listener however the wait ends, because the cause argument is
 * ignored.
 */
package com.example.util

import android.location.LocationListener
import android.location.LocationManager

/**
 * Detaches the one-fix listener when the waiting coroutine is disposed.
 */
private class RemoveOneFixListener(
    private val manager: LocationManager,
    private val listener: LocationListener
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        manager.removeUpdates(listener)
    }
}
