/*
 * Renders one entry of a lazy file list as a bordered card, choosing an image, PDF, note or
 * fallback card from the file's type flags. The class holds the list and the shared state holders,
 * and its invoke is called once per index. Card callbacks only write into those holders, vibrate
 * or copy text. Preview, note editing and deletion are therefore carried out by whatever reads
 * imagePreviewFile, editingFileNotes, newNotesText and fileToDelete.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.util.ContactDocumentVaultManager

internal class FileItemContent(private val items: List<Any?>, private val context: Context, private val imagePreviewFile: MutableState<Any?>, private val onOpenClientProfile: (Any?, Any?) -> Unit, private val haptic: HapticFeedback, private val editingFileNotes: MutableState<Any?>, private val newNotesText: MutableState<Any?>, private val fileToDelete: MutableState<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a ContactVaultFile, or this cast throws ClassCastException. An index
        // outside the list throws IndexOutOfBoundsException.
        val file = items[index] as ContactDocumentVaultManager.ContactVaultFile
        
        val isImage = file.isImage
        val isPdf = file.isPdf
        val isNote = file.isNote
        
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            border = BorderStroke(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            // Branches are tested in order, so a file flagged both as an image and as a PDF gets
            // the image card.
            when {
                isImage -> {
                    ImagePreviewCard(
                        file = file,
                        context = context,
                        onOpenClientProfile = onOpenClientProfile,
                        onClick = {
                            imagePreviewFile.value = file
                        }
                    )
                }
                isPdf -> PdfCard(ContactDocCardParams(file, context, onOpenClientProfile))
                isNote -> {
                    NoteCard(
                        file = file,
                        onOpenClientProfile = onOpenClientProfile,
                        onEdit = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            editingFileNotes.value = file
                            newNotesText.value = file.notes
                        },
                        onCopy = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("Document Note", file.notes)
                            clipboard.setPrimaryClip(clip)
                            TronConsoleNotifier.notify(context, "Note copied to clipboard")
                        },
                        onDelete = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            fileToDelete.value = file
                        }
                    )
                }
                else -> {
                    // Files with none of the three flags still get a card, and that card receives
                    // the shared fileToDelete holder.
                    UnknownCard(
                        file = file,
                        context = context,
                        onOpenClientProfile = onOpenClientProfile,
                        fileToDelete = fileToDelete
                    )
                }
            }
        }
    }
}
