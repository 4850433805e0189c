/*
 * Shows the chosen photo at once, then bumps the shared photo version and persists it to the
 * contact off the main thread.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.ProfilePhotoHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun showChosenCallerPhoto(
    key: String,
    chosen: String,
    chosenCallerPhotos: MutableState<Map<String, String>>,
    context: Context,
    phone: String,
) {
    // A new map is assigned rather than mutated so the state registers a change; an existing key
    // is replaced.
    chosenCallerPhotos.value = chosenCallerPhotos.value + (key to chosen)
    ProfilePhotoHelper.photoUpdateVersion.longValue += 1L
    withContext(Dispatchers.IO) {
        saveChosenCallerPhoto(chosen, context, phone)
    }
}
