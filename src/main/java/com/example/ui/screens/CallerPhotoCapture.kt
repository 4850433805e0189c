/*
 * Four helper calls run in a fixed order, and each one needs the one before it to have succeeded.
 * The caller's callback is the only thing that changes the screen, and it runs only once a stored
 * path exists.
 */
package com.example.ui.screens

import android.content.Context

import com.example.ui.components.TronConsoleNotifier
import com.example.util.CallerPhotoUploadHelper

/**
 * Runs the take-a-photo flow for one caller: check that this phone has a
 * camera & that we are allowed to use it, take the photo, then store it for
 * that caller and show it as that caller's photo. Every bail-out shows a
 * short explanation of what happened.
 */
private suspend fun captureCallerPhoto(
    context: Context,
    phone: String,
    showChosenCallerPhoto: (String, String) -> Unit,
) {
    if (!CallerPhotoUploadHelper.deviceHasCamera(context)) {
        TronConsoleNotifier.notify(
            context,
            "This phone has no camera, so the photo was not taken.",
        )
        return
    }
    // Permission is asked only after the camera check passes, so a phone without a camera never
    // sees the request.
    if (!CallerPhotoUploadHelper.requestCameraPermission(context)) {
        TronConsoleNotifier.notify(
            context,
            "The camera was not allowed, so no photo was taken.",
        )
        return
    }
    val capturedUri = CallerPhotoUploadHelper.capturePhoto(context)
    // A null URI is treated as no photo taken, and nothing has been stored yet at this point.
    if (capturedUri == null) {
        TronConsoleNotifier.notify(
            context,
            "No photo was taken, so nothing was changed.",
        )
        return
    }
    val storedPath = CallerPhotoUploadHelper.storePhotoFor(context, phone, capturedUri)
    // A blank or empty path counts as a failed store, so the callback never receives an empty
    // path.
    if (storedPath.isBlank()) {
        TronConsoleNotifier.notify(
            context,
            "That photo could not be kept for this caller.",
        )
        return
    }
    // Passes the stored path rather than the camera URI, paired with the same phone it was stored
    // under.
    showChosenCallerPhoto(phone, storedPath)
}
