/*
 * Draws the body of one file card: a thumbnail or type icon, the file name, an optional contact
 * chip, size and date, a preview button, an optional notes panel and a wrapping row of actions.
 * The card keeps no state of its own. It reads and writes MutableState holders supplied by its
 * caller: the image preview target, the file whose notes are being edited with its draft text, and
 * the file awaiting deletion. Each click is handed to a helper along with the holders and
 * callbacks it needs. The caller sets isImage, isPdf and isNote, and the card only branches on
 * those flags.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.AmberLight
import com.example.ui.theme.DangerLight
import com.example.ui.theme.fluid
import com.example.util.ContactDocumentVaultManager
import java.io.File

/**
 * All inputs arrive through the constructor, so Content takes no parameters. Because Content is a
 * member extension on ColumnScope, a caller must have both an instance of this class and a
 * ColumnScope receiver in scope, for example by calling it through with(card) inside a Column.
 */
class BusinessDriveFileCardContent(
    private val file: ContactDocumentVaultManager.ContactVaultFile,
    private val isImage: Boolean,
    private val context: Context,
    private val imagePreviewFile: MutableState<ContactDocumentVaultManager.ContactVaultFile?>,
    private val isPdf: Boolean,
    private val isNote: Boolean,
    private val onOpenClientProfile: (String, String) -> Unit,
    private val haptic: HapticFeedback,
    private val editingFileNotes: MutableState<ContactDocumentVaultManager.ContactVaultFile?>,
    private val newNotesText: MutableState<String>,
    private val fileToDelete: MutableState<ContactDocumentVaultManager.ContactVaultFile?>
) {
    /**
     * Builds the whole card as one padded Column: the header row first, then the notes panel if
     * there is one, then the actions.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Row 1: Icon + Name/Contact + Preview IconButton
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Type icon/thumbnail
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(AppShape.thumbnail)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable { FileOpenClick(isImage, file, context, imagePreviewFile) },
                    contentAlignment = Alignment.Center
                ) {
                    // When isImage is set, Coil loads the thumbnail straight from file.localPath,
                    // and Crop fills the 46dp square without distortion. Other files get a vector
                    // icon instead.
                    if (isImage) {
                        AsyncImage(
                            model = File(file.localPath),
                            contentDescription = file.fileName,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // PDF is tested before note, so a file with both flags set shows the PDF
                        // icon.
                        val icon = when {
                            isPdf -> Icons.Default.PictureAsPdf
                            isNote -> Icons.Default.Description
                            else -> Icons.Default.InsertDriveFile
                        }
                        // The tint follows the same order as the icon, so each icon always gets
                        // its matching color: a PDF is shown in the danger color, not amber.
                        val tint = when {
                            isPdf -> DangerLight
                            isNote -> AmberLight
                            else -> MaterialTheme.colorScheme.primary
                        }
                        TronIcon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = tint
                        )
                    }
                }

                Spacer(modifier = Modifier.width(12.dp))

                // File Details
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A single line with an ellipsis keeps long names from making the header
                    // taller. The weighted column leaves room for the preview button.
                    Text(
                        text = file.fileName,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = fluid(AppTokens.Type.titleSm, 13.sp, 14.5.sp), // 13sp..14.5sp
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The chip appears if there is a contact name, or if there is a phone that is
                    // not the "Business_Drive" marker (compared without case). For example, name
                    // "" with phone "BUSINESS_DRIVE" shows no chip, while name "" with phone "555"
                    // shows one.
                    if (file.contactName.isNotBlank() || (file.phone.isNotBlank() && !file.phone.equals("Business_Drive", ignoreCase = true))) {
                        // A chip can be visible but not clickable. For example, name "Ann" with
                        // phone "" or phone "none" has no digit, so the chip shows but clicks are
                        // disabled. The marker check is repeated here because a marker containing
                        // a digit would otherwise pass.
                        val isPhoneClickable = file.phone.any { it.isDigit() } && !file.phone.equals("Business_Drive", ignoreCase = true)
                        Surface(
                            shape = AppShape.chip,
                            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
                            border = BorderStroke(
                                0.6.dp,
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)
                            ),
                            modifier = Modifier.padding(vertical = 2.dp).clickable(enabled = isPhoneClickable) {
                                // This runs only when isPhoneClickable is true, so
                                // ClientPhoneClick always gets a file whose phone contains a digit
                                // and is not the marker.
                                ClientPhoneClick(haptic, onOpenClientProfile, file)
                            }
                        ) {
                            // The chip's text comes from FileChipLabel, which reads the same file.
                            FileChipLabel(file)
                        }
                    }
                    // This line always shows, even when the chip is hidden, with size and date
                    // joined by a bullet.
                    Text(
                        text = "${file.formattedSize} • ${file.formattedDate}",
                        color = MaterialTheme.colorScheme.outline,
                        fontSize = fluid(AppTokens.Type.micro)
                    )
                }

                // Preview open button icon
                IconButton(
                    onClick = { FilePreviewClick(isImage, file, context, imagePreviewFile) },
                    modifier = Modifier.size(36.dp)
                ) {
                    // The icon has no content description of its own. The IconButton around it is
                    // the touch target, sized 36dp.
                    TronIcon(
                        imageVector = Icons.Default.OpenInBrowser,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }

            // Notes Description Panel inside the card (Notes column below thumb)
            if (file.notes.isNotBlank()) {
                // The spacer sits inside the notes check, so cards without notes get no extra gap
                // above the actions.
                Spacer(modifier = Modifier.height(4.dp))
                // The panel spans the full card width and reuses the thumbnail shape. Its
                // translucent surfaceVariant sets it apart from the card background.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShape.thumbnail,
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                ) {
                    FileNotesText(file)
                }
            }

            // This gap sits between the header or notes and the actions, and it is present on
            // every card.
            Spacer(modifier = Modifier.height(8.dp))

            // Action buttons row (Below the thumbnail and notes block)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // FlowRow wraps the action buttons onto further lines when the card is narrow. The
                // editing, draft-text and deletion holders are passed through, so changes made by
                // the actions are seen by whoever owns those states.
                FileActionRow(file, onOpenClientProfile, haptic, context, editingFileNotes, newNotesText, fileToDelete)
            }
        }
    }
}
