/*
 * Refreshes the stored permission from the system. It then starts a place lookup only if access is
 * granted and no reading exists yet.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

/** Reads what is already granted, and looks up the place if it is granted and none is known yet. */
internal suspend fun checkLocationSharePermission(
    context: Context,
    permission: MutableState<LocationSharePermission>,
    reading: MutableState<LocationShareReading?>,
    chosen: MutableState<LocationSharePayload?>,
    looking: MutableState<Boolean>,
    trouble: MutableState<LocationShareTrouble?>
) {
    val now = readLocationSharePermission(context)
    permission.value = now
    // An existing reading is kept, so checking again does not repeat the lookup.
    if (permission.value.isGranted && reading.value == null) {
        lookForThePlace(context, chosen, looking, trouble, reading, permission)
    }
}
