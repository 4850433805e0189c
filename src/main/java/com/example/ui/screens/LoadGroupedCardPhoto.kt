/*
 * Fills the card's bitmap state from loadCallerPhoto with the chosen reference. Console cards
 * overwrite the state with null, clearing any earlier bitmap.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.example.data.model.CallLogEntity

/**
 * Loads the photo for one call-log card; console-look cards get none.
 */
private suspend fun loadGroupedCardPhoto(
    consoleLook: Boolean,
    context: Context,
    log: CallLogEntity,
    chosenPhotoRef: String?,
    photoBitmap: MutableState<Bitmap?>,
) {
    if (consoleLook) {
        // Console-look cards show no photo, so nothing is loaded.
        photoBitmap.value = null
        return
    }
    // consoleLook is always false by this point.
    photoBitmap.value = loadCallerPhoto(
        context,
        log.phone,
        chosenPhotoRef,
        consoleLook,
    )
}
