/*
 * Reads the current location once and publishes the outcome through Compose state: a found
 * position sets both the position and the phone-and-name target.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.LocationShareHelper

private suspend fun shareLocation(
    context: Context,
    phone: String,
    displayName: String,
    locationSharePosition: MutableState<LocationShareHelper.Position?>,
    locationShareTarget: MutableState<Pair<String, String>?>,
    locationShareProblem: MutableState<LocationShareHelper.Unavailable?>,
) {
    val result = LocationShareHelper.readCurrentLocationWithReason(context)
    val fix = result.position
    if (fix != null) {
        locationSharePosition.value = fix
        locationShareTarget.value = phone to displayName
    } else {
        // Position and target stay untouched here, so any earlier values remain.
        locationShareProblem.value = result.reason
    }
}
