package com.example.ui.components

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppShape
import com.example.util.SafeLog
import java.io.File
import kotlin.text.startsWith

/**
 * Needs a ColumnScope receiver so it can be placed inside the dialog's column. The launcher takes
 * a MIME type string and yields a Uri?, and its result is handled by whoever created it, not here.
 */
@Composable
private fun ColumnScope.SmartAlarmFields(
    urlState: androidx.compose.runtime.MutableState<String>,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    otherState: androidx.compose.runtime.MutableState<String>,
    context: Context
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Main Title Row
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "😂 Reel / Meme Video Source",
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFFFF6D00)
            )
        }

        Text(
            text = "Share any Instagram Reel, YouTube Short, or web video into WhoCaller, or paste the link below to wake up to it!",
            fontSize = 11.5.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Determine whether the source is a web link
        val isWebLink = readUrl(urlState).startsWith("http://", ignoreCase = true) || readUrl(urlState).startsWith("https://", ignoreCase = true)
        // Keyed on the current urlState value, so any outside change to the source rebuilds the
        // field's initial text. A local path such as "/storage/clip.mp4" gives isWebLink false, so
        // the field starts empty rather than showing the path as a link.
        val urlEditText = rememberSaveable(readUrl(urlState)) {
            androidx.compose.runtime.mutableStateOf(if (isWebLink) readUrl(urlState) else "")
        }

        // Typed edits go through onLinkChanged along with otherState and the isWebLink value from
        // this composition, so the field text and urlState are not written here directly.
        OutlinedTextField(
            value = readField(urlEditText),
            onValueChange = { newVal ->
                onLinkChanged(isWebLink, otherState, urlEditText, urlState, newVal)
            },
            label = { Text("Paste Reel / YouTube Link", fontSize = 12.sp) },
            placeholder = { Text("https://instagram.com/reel/...", fontSize = 12.sp) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Link,
                    contentDescription = "URL Link",
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFFFF6D00)
                )
            },
            trailingIcon = {
                IconButton(onClick = {
                    try {
                        // If the service is missing or not a ClipboardManager, the safe cast
                        // yields null, pastedText becomes null, and the user gets the "no web
                        // link" notice instead of a crash.
                        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        val pastedText = cb?.primaryClip?.getItemAt(0)?.text?.toString()?.trim()
                        if (!pastedText.isNullOrBlank() && (pastedText.startsWith("http://", ignoreCase = true) || pastedText.startsWith("https://", ignoreCase = true))) {
                            // Both the field copy and urlState are written. Changing urlState also
                            // changes the rememberSaveable key, and the next composition shows the
                            // platform chip.
                            writeField(urlEditText, pastedText)
                            writeUrl(urlState, pastedText)
                            TronConsoleNotifier.notify(context, "Reel link pasted! 🔗")
                        } else {
                            TronConsoleNotifier.notify(context, "No web link found in clipboard")
                        }
                    } catch (e: Exception) {
                        // Any failure while reading the clipboard is only logged. No notice is
                        // shown and neither state is changed.
                        SafeLog.w("CallAlarmManagerDialog", "The clipboard could not be read: ${e.message}")
                    }
                }) {
                    Icon(Icons.Default.ContentPaste, contentDescription = "Paste Clipboard")
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.thumbnail
        )

        // The chip and CLEAR appear only for http/https sources, so a local file path never shows
        // them.
        if (isWebLink) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShape.chip,
                color = Color(0xFFFF6D00).copy(alpha = 0.15f),
                border = BorderStroke(1.dp, Color(0xFFFF6D00).copy(alpha = 0.5f))
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val platformIcon = if (readUrl(urlState).contains("instagram.com")) "📸 Instagram Reel Attached" else if (readUrl(urlState).contains("youtu")) "▶️ YouTube Short Attached" else "🌐 Web Video Attached"
                        Text(
                            text = platformIcon,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFFF6D00)
                        )
                    }
                    // Clearing both states makes urlState blank. On the next composition isWebLink
                    // is false and no file exists, so the upload button replaces the chip.
                    TextButton(
                        onClick = {
                            writeUrl(urlState, "")
                            writeField(urlEditText, "")
                        },
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text("CLEAR", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // File picker for offline videos
        if (readUrl(urlState).isNotBlank() && File(readUrl(urlState)).exists()) {
            // Reached only when urlState names an existing file. A web URL read as a file path
            // does not exist, so it skips this branch, and the else-if below is false for it, so
            // nothing shows there either.
            val file = File(readUrl(urlState))
            // Converts bytes to binary megabytes, so 5,242,880 bytes gives 5.0. The text is
            // formatted with the default locale, so some devices show a comma as the decimal
            // separator.
            val fileSizeMB = file.length() / (1024.0 * 1024.0)
            val sizeLabel = String.format("%.1f MB", fileSizeMB)

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "🎬 ${file.name}",
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "Size: $sizeLabel • Local Video Ready",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Reopens the picker filtered to video MIME types. The picked Uri goes to the
                // launcher's own callback, which must update urlState for this row to change.
                OutlinedButton(
                    onClick = { launcher.launch("video/*") },
                    modifier = Modifier.height(34.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text("CHANGE", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else if (!isWebLink) {
            // Shown when urlState is blank, or when it is neither a web link nor a path to an
            // existing file, such as a file that has since been deleted.
            OutlinedButton(
                onClick = { launcher.launch("video/*") },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                shape = AppShape.thumbnail
            ) {
                // The icon and label share the accent colour used by the link field and chip.
                Icon(Icons.Default.VideoLibrary, contentDescription = "Video Lib", modifier = Modifier.size(18.dp), tint = Color(0xFFFF6D00))
                Spacer(modifier = Modifier.width(8.dp))
                Text("UPLOAD LOCAL VIDEO", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFFFF6D00))
            }
        }
    }
}
