/*
 * Fetches the stored photo for a phone number and publishes it as a Compose bitmap through
 * caller-owned mutable state.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.example.util.CallerPhotoUploadHelper

/** Loads the caller's photo for [phone] into [state], or clears it when there is none. */
internal suspend fun loadCallerPhoto(context: Context, phone: String, state: MutableState<ImageBitmap?>) {
    val photo = CallerPhotoUploadHelper.loadPhotoFor(context, phone)
    // A null photo writes null, so a previously shown number's photo does not linger.
    state.value = photo?.asImageBitmap()
}
