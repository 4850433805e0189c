/*
 * Opens a picked Uri as a scanner image when it decodes as a bitmap, and otherwise saves the raw
 * file into the contact's vault. isPreparing is raised first. On the image path, openPickedImage
 * is left to handle it. On the vault path, it is cleared here once the save returns, and the
 * outcome then decides between a success notice with callbacks and an error notice.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.example.util.ContactDocumentVaultManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedDocument(
    context: Context,
    uri: Uri,
    onDocumentSaved: (ContactDocumentVaultManager.ContactVaultFile) -> Unit,
    onDismiss: () -> Unit,
    isPreparing: MutableState<Boolean>,
    scope: CoroutineScope,
    sourceBitmap: MutableState<Bitmap?>,
    workBitmap: MutableState<Bitmap?>,
    corners: MutableState<List<Offset>>,
    rotationDegrees: MutableIntState,
    selectedFilter: MutableState<CamScanFilter>,
    selectedShape: MutableState<CropAspectRatio>,
    isAdjusting: MutableState<Boolean>,
    cameraStarted: MutableState<Boolean>,
    stage: MutableState<ScannerStage>,
    phone: String,
    contactName: String,
    documentNotes: MutableState<String>,
    documentTitle: MutableState<String>,
    notice: MutableState<String?>
) {
    // Set before decoding so the busy state covers the whole load.
    isPreparing.value = true
    val bitmap = loadBitmapFromUri(context, uri)
    if (bitmap != null) {
        openPickedImage(
            scope, isPreparing, sourceBitmap, workBitmap, corners, rotationDegrees, selectedFilter, selectedShape, isAdjusting, cameraStarted, stage, bitmap
        )
        // Return so a decodable image is never also copied into the vault.
        return
    }
    // Not readable as an image: store the picked file in the contact's vault as is
    val file = withContext(Dispatchers.IO) {
        addPickedDocument(context, phone, contactName, uri, documentNotes, documentTitle)
    }
    // Cleared on both outcomes, before branching.
    isPreparing.value = false
    if (file != null) {
        TronConsoleNotifier.notify(context, "Document saved to this contact")
        onDocumentSaved(file)
        // onDocumentSaved always runs before onDismiss, so the caller gets the file before
        // dismissal.
        onDismiss()
    } else {
        notice.value = "We couldn't open that file. Try another one from your phone."
    }
}
