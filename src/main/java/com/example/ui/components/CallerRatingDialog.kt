/*
 * The rating sheet for one caller: one to five stars, a short comment, and the caller's photo,
 * which can be chosen from the gallery, taken with the camera or removed. The photo is stored at
 * once through CallerPhotoUploadHelper; the stars and the comment go to onSubmit, which the host
 * saves (WhoCallerRepository.addCommentAndRating takes them in this order).
 */
package com.example.ui.components

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.AppShape
import com.example.util.CallerPhotoUploadHelper
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Test tag on the comment field; each star carries "caller_rating_star_<n>". */
const val CALLER_RATING_COMMENT_TAG = "caller_rating_comment"

/**
 * Rates [callerName] at [phone]. [onSubmit] gets the stars (1-5) and the trimmed comment, then the
 * dialog closes through [onDismiss]. [initialRating] preselects stars, e.g. from an earlier review.
 */
@Composable
fun CallerRatingDialog(
    phone: String,
    callerName: String,
    onDismiss: () -> Unit,
    onSubmit: (rating: Float, comment: String) -> Unit,
    initialRating: Int = 0,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pieces = ComposableSingletonsCallerRatingDialogKt
    val rating = remember { mutableIntStateOf(initialRating.coerceIn(0, 5)) }
    val comment = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(phone) { loadCallerPhoto(context, phone, photo) }

    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            CallerPhotoUploadHelper.storePhotoFor(context, phone, uri)
            loadCallerPhoto(context, phone, photo)
        }
    }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) scope.launch {
            // The preview bitmap is written to a cache file first, because the helper files
            // pictures from a Uri.
            val picture = withContext(Dispatchers.IO) {
                File(context.cacheDir, "caller_rating_capture.jpg").also { file ->
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                }
            }
            storeCallerPhoto(context, phone, picture, onCaptured = { }, onDismiss = { })
            loadCallerPhoto(context, phone, photo)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Rate this caller", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = MaterialTheme.colorScheme.onSurface)
                        Text(callerName.ifBlank { phone }, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = onDismiss, content = pieces.closeIcon)
                }
                photo.value?.let { picture ->
                    Image(
                        bitmap = picture,
                        contentDescription = "Caller photo",
                        modifier = Modifier.size(72.dp).clip(CircleShape).align(Alignment.CenterHorizontally),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(onClick = { pickPhoto.launch("image/*") }, content = pieces.choosePhotoRow)
                    OutlinedButton(onClick = {
                        try {
                            takePhoto.launch(null)
                        } catch (e: Exception) {
                            SafeLog.w("CallerRatingDialog", "No camera app could take the photo", e)
                        }
                    }, content = pieces.takePhotoRow)
                }
                if (photo.value != null) {
                    TextButton(onClick = {
                        scope.launch {
                            CallerPhotoUploadHelper.deletePhotoFor(context, phone)
                            photo.value = null
                        }
                    }, content = pieces.removePhotoLabel)
                }
                Row(Modifier.align(Alignment.CenterHorizontally)) {
                    (1..5).forEach { star ->
                        Text(
                            if (star <= rating.intValue) "★" else "☆",
                            fontSize = 30.sp,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier
                                .clickable { rating.intValue = star }
                                .padding(4.dp)
                                .testTag("caller_rating_star_$star"),
                        )
                    }
                }
                OutlinedTextField(
                    value = comment.value,
                    onValueChange = { comment.value = it },
                    placeholder = pieces.commentPlaceholder,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp).testTag(CALLER_RATING_COMMENT_TAG),
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss, content = pieces.cancelLabel)
                    // Stars are required; the comment may stay empty.
                    Button(enabled = rating.intValue > 0, onClick = {
                        onSubmit(rating.intValue.toFloat(), comment.value.trim())
                        onDismiss()
                    }) { Text("Submit Rating", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
