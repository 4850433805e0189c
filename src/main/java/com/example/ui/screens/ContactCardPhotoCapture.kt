/*
 * Runs the camera flow for one contact card, in order: permission, then capture, then storing the
 * picture under the contact's phone. A notice is shown when permission is refused and after a
 * successful store.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.model.CallerEntity
import com.example.ui.components.TronConsoleNotifier
import com.example.util.CallerPhotoUploadHelper

/** Camera capture for one card: asks for the camera, takes a picture and
 * stores it as the photo of the given contact. */
private suspend fun contactCardPhotoCapture(context: Context, contact: CallerEntity) {
    if (!CallerPhotoUploadHelper.requestCameraPermission(context)) {
        TronConsoleNotifier.notify(context, "The camera is needed to take a picture.")
        return
    }
    // A null URI from capture ends the flow silently, with nothing stored and no notice.
    val uri = CallerPhotoUploadHelper.capturePhoto(context) ?: return
    val updated = CallerPhotoUploadHelper.storePhotoFor(context, contact.phone, uri)
    if (updated.isNotBlank()) {
        TronConsoleNotifier.notify(context, "Their new photo is on their card.")
    }
}
