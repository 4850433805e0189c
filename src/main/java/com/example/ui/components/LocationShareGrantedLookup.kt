/*
 * Starts a place lookup only while the stored permission says access is granted. Unlike the
 * permission check, it looks up the place even if a reading already exists.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

/** Looks up the place as soon as permission is known to be granted. */
internal suspend fun lookForPlaceWhenGranted(
    permission: MutableState<LocationSharePermission>,
    context: Context,
    chosen: MutableState<LocationSharePayload?>,
    looking: MutableState<Boolean>,
    trouble: MutableState<LocationShareTrouble?>,
    reading: MutableState<LocationShareReading?>
) {
    // The permission state is not refreshed here, so a stale value decides the outcome.
    if (permission.value.isGranted) {
        lookForThePlace(context, chosen, looking, trouble, reading, permission)
    }
}
