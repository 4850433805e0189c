/*
 * Saves the chosen photo as the contact's photo only when the reference resolves to a URI and the
 * contact has no photo yet.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import com.example.util.ProfilePhotoHelper

internal suspend fun saveChosenCallerPhoto(chosen: String, context: Context, phone: String) {
    val chosenUri = photoUriFromReference(chosen)
    if (chosenUri != null && !ProfilePhotoHelper.hasContactPhoto(context, phone)) {
        ProfilePhotoHelper.saveContactPhoto(context, phone, chosenUri)
    }
}

/** The picked photo's reference (a content:, file: or http(s) URI string) as a [Uri], or null when blank. */
private fun photoUriFromReference(reference: String): Uri? =
    reference.trim().takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
