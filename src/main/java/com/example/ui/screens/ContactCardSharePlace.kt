/*
 * Reads the device position for an open card and reports the outcome through three Compose states:
 * either a failure reason, or a position together with the open flag.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.LocationShareHelper
import com.example.util.SafeLog

import java.util.concurrent.CancellationException

/** Read where the phone is for one open card. A failure is logged and
 * reported as unavailable. */
private suspend fun contactCardSharePlace(
    context: Context,
    locationUnavailableReason: MutableState<LocationShareHelper.Unavailable?>,
    locationSharePosition: MutableState<LocationShareHelper.Position?>,
    locationShareOpen: MutableState<Boolean>,
) {
    // Cancellation is rethrown so coroutine cancellation still propagates; any other throwable is
    // logged by class name only and becomes null.
    val pos = runCatching {
        LocationShareHelper.readCurrentLocationWithReason(context).position
    }.getOrElse { t ->
        if (t is CancellationException) throw t
        SafeLog.w("ContactsScreen", "The place could not be read: ${t.javaClass.simpleName}")
        null
    }
    // A null position, whether it came from an exception or was returned, is reported as FAILED
    // and leaves the position and open flag unchanged.
    if (pos == null) {
        locationUnavailableReason.value = LocationShareHelper.Unavailable.FAILED
        return
    }
    locationSharePosition.value = pos
    locationShareOpen.value = true
}
