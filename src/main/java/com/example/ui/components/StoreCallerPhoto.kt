/*
 * Saves a captured picture for a phone number through the upload helper, reports the resulting
 * path, then dismisses.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import com.example.util.CallerPhotoUploadHelper
import java.io.File

internal suspend fun storeCallerPhoto(
    context: Context,
    phone: String,
    picture: File,
    onCaptured: (String?) -> Unit,
    onDismiss: () -> Unit
) {
    val savedPath = CallerPhotoUploadHelper.storePhotoFor(
        context = context,
        phone = phone,
        uri = Uri.fromFile(picture)
    )
    // A blank returned path is passed on as null.
    onCaptured(savedPath.ifBlank { null })
    onDismiss()
}
