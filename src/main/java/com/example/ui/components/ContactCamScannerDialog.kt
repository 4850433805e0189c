/*
 * The document scanner for one number, opened from the caller card's DocScanner pill. SOURCE
 * offers the camera (a photo taken into the app's cache, loadPickedPhoto), the gallery
 * (loadPickedImage) and files (loadPickedDocument, which files a non-picture straight into the
 * number's Drive). EDIT shows the page cut to the corners the edge detector found
 * (cropAndFilterBitmap), the CamScanFilter looks, a turn (rotateAndDownscale, corners found again)
 * and the title and notes; saving renders the full-size scan (renderReadyScan) and files it under
 * the number (saveScanToVault).
 */
package com.example.ui.components

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.example.util.ContactDocumentVaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun ContactCamScannerDialog(
    phone: String,
    contactName: String,
    onDismiss: () -> Unit,
    onDocumentSaved: (ContactDocumentVaultManager.ContactVaultFile) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pieces = ComposableSingletonsContactCamScannerDialogKt
    val name = contactName.ifBlank { phone }
    val stage = remember { mutableStateOf(ScannerStage.SOURCE) }
    val isPreparing = remember { mutableStateOf(false) }
    val sourceBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val workBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val corners = remember { mutableStateOf<List<Offset>>(emptyList()) }
    val rotationDegrees = remember { mutableIntStateOf(0) }
    val selectedFilter = remember { mutableStateOf(CamScanFilter.ORIGINAL) }
    val selectedShape = remember { mutableStateOf(CropAspectRatio.FREE) }
    val isAdjusting = remember { mutableStateOf(false) }
    val cameraStarted = remember { mutableStateOf(false) }
    val documentTitle = remember { mutableStateOf("") }
    val documentTag = remember { mutableStateOf("") }
    val documentNotes = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf<String?>(null) }
    val photoFile = remember { File(context.cacheDir, "scan_capture.jpg") }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) scope.launch {
            loadPickedPhoto(context, photoFile, notice, scope, isPreparing, sourceBitmap, workBitmap, corners,
                rotationDegrees, selectedFilter, selectedShape, isAdjusting, cameraStarted, stage)
        } else cameraStarted.value = false
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            loadPickedImage(context, uri, isPreparing, scope, sourceBitmap, workBitmap, corners, rotationDegrees,
                selectedFilter, selectedShape, isAdjusting, cameraStarted, stage, notice)
        }
    }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            loadPickedDocument(context, uri, onDocumentSaved, onDismiss, isPreparing, scope, sourceBitmap, workBitmap,
                corners, rotationDegrees, selectedFilter, selectedShape, isAdjusting, cameraStarted, stage, phone, name,
                documentNotes, documentTitle, notice)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Scan a document for $name") },
        text = {
            Column {
                notice.value?.let { Text(it) }
                if (isPreparing.value) Text("Finding the page…")
                val work = workBitmap.value
                if (stage.value == ScannerStage.EDIT && work != null) {
                    val preview = remember(work, corners.value, selectedFilter.value) {
                        cropAndFilterBitmap(work, corners.value, selectedFilter) ?: work
                    }
                    Image(preview.asImageBitmap(), contentDescription = "Scanned page", modifier = Modifier.heightIn(max = 240.dp))
                    FlowRow {
                        CamScanFilter.entries.forEach { filter ->
                            FilterChip(selected = selectedFilter.value == filter, onClick = { selectedFilter.value = filter }, label = { Text(filter.label) })
                        }
                    }
                    OutlinedButton(onClick = {
                        val source = sourceBitmap.value ?: return@OutlinedButton
                        val next = (rotationDegrees.intValue + 90) % 360
                        scope.launch {
                            val turned = rotateAndDownscale(source, next)
                            corners.value = detectCorners(turned)
                            workBitmap.value = turned
                            rotationDegrees.intValue = next
                        }
                    }, content = pieces.turnRow)
                    OutlinedTextField(documentTitle.value, { documentTitle.value = it }, label = pieces.documentTitleLabel,
                        placeholder = pieces.documentTitlePlaceholder, singleLine = true)
                    OutlinedTextField(documentNotes.value, { documentNotes.value = it }, label = pieces.memoLabel,
                        placeholder = pieces.memoPlaceholder)
                    OutlinedButton(onClick = {
                        val source = sourceBitmap.value ?: return@OutlinedButton
                        scope.launch {
                            val ready = withContext(Dispatchers.Default) { renderReadyScan(source, work, corners.value, rotationDegrees, selectedFilter) }
                            val saved = withContext(Dispatchers.IO) {
                                saveScanToVault(context, phone, name, ready, documentTitle, documentTag, selectedFilter, documentNotes)
                            }
                            if (saved != null) {
                                TronConsoleNotifier.notify(context, "Scan saved to this contact")
                                onDocumentSaved(saved)
                                onDismiss()
                            } else {
                                notice.value = "The scan could not be saved. Try again."
                            }
                        }
                    }, content = pieces.saveDocumentRow)
                } else if (!isPreparing.value) {
                    Row {
                        OutlinedButton(onClick = {
                            cameraStarted.value = true
                            camera.launch(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", photoFile))
                        }, content = pieces.liveCameraRow)
                        OutlinedButton(onClick = { gallery.launch("image/*") }, content = pieces.galleryRow)
                        OutlinedButton(onClick = { files.launch(arrayOf("*/*")) }, content = pieces.filesRow)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
