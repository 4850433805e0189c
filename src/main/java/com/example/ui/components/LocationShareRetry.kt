/*
 * Runs the same place lookup again with the same shared states. It does not check permission
 * first, so the lookup's own handling of missing access applies here.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

/** The point on the map can be asked for again. */
internal suspend fun lookAgainForThePlace(
    context: Context,
    chosen: MutableState<LocationSharePayload?>,
    looking: MutableState<Boolean>,
    trouble: MutableState<LocationShareTrouble?>,
    reading: MutableState<LocationShareReading?>,
    permission: MutableState<LocationSharePermission>
) {
    lookForThePlace(context, chosen, looking, trouble, reading, permission)
}
