/*
 * Saves the chosen photo as the contact's photo only when the reference resolves to a URI and the
 * contact has no photo yet.
 */
package com.example.ui.screens

import android.content.Context

import com.example.util.ProfilePhotoHelper

private suspend fun saveChosenCallerPhoto(chosen: String, context: Context, phone: String) {
    val chosenUri = photoUriFromReference(chosen)
    if (chosenUri != null && !ProfilePhotoHelper.hasContactPhoto(context, phone)) {
        ProfilePhotoHelper.saveContactPhoto(context, phone, chosenUri)
    }
}
