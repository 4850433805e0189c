/*
 * Renders one drive folder as a card whose header row switches between a collapsed summary and an
 * expanded list of file rows. The card keeps no expansion state of its own: the caller passes
 * expanded and gets onToggle, so a header tap only reports the request, and nothing changes until
 * the caller flips the flag. Every color picks between the tron palette and the Material color
 * scheme from one flag read from a composition local. File taps leave through onFileClick, with
 * each row's file already bound.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextSecondary
import com.example.util.ContactDocumentVaultManager

// Drive number card: a tappable header with the folder icon, headline,
// contact name and file count, and the expandable list of files kept in the folder.
@Composable
private fun DriveNumberCard(
    folder: DriveNumberFolder,
    expanded: Boolean,
    onToggle: () -> Unit,
    onFileClick: (ContactDocumentVaultManager.ContactVaultFile) -> Unit
) {
    // Read once and reused for every tint so the whole card switches palette together, and a
    // change in the provided value recomposes the card.
    val useTronColors = LocalLuxeColors.current.isThronos

    GlassmorphicCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Folder header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppTokens.Spacing.touchTargetMin)
                    .clickable(role = Role.Button, onClick = onToggle),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 36 dp tile around an 18 dp icon leaves 9 dp of tinted ground on each side;
                // the tile stays primaryContainer at 70% alpha in both palettes, and only the icon
                // tint follows useTronColors.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(AppShape.thumbnail)
                        .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The folder icon has no description because the headline text beside it
                    // already names the folder for accessibility services.
                    TronIcon(
                        imageVector = Icons.Default.Folder,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (useTronColors) tronGoldBright else MaterialTheme.colorScheme.primary
                    )
                }

                Spacer(modifier = Modifier.width(12.dp))

                // weight(1f) gives this column all the width left after the tile, both spacers and
                // the chevron, so long text ellipsizes instead of pushing the chevron off the
                // card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = folder.headline,
                        style = MaterialTheme.typography.titleSmall.copy(fontSize = AppTokens.Type.titleSm),
                        color = if (useTronColors) {
                            tronText
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Secondary contact name, only when it adds info beyond the headline.
                    if (folder.contactName.isNotBlank() && folder.contactName != folder.headline) {
                        // For example, with headline "Alex" and contactName "Alex" this line is
                        // skipped, as it is for a blank name, so the header never shows the same
                        // text twice.
                        Text(
                            text = folder.contactName,
                            style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd),
                            color = if (useTronColors) {
                                tronTextSecondary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // Only exactly 1 takes the singular: 0 gives "0 files" and 3 gives "3 files".
                    // The number comes from folder.fileCount, not from counting folder.files here.
                    Text(
                        text = if (folder.fileCount == 1) "1 file" else "${folder.fileCount} files",
                        style = MaterialTheme.typography.labelMedium.copy(fontSize = AppTokens.Type.labelSm),
                        color = if (useTronColors) {
                            tronGoldBright
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Collapsed preview of the file names, so it's obvious what
                    // lives under the folder without expanding it.
                    if (!expanded) {
                        // With files a.pdf and b.jpg this reads "a.pdf, b.jpg"; a long list is cut
                        // on screen after two lines, while the joined string itself holds every
                        // name.
                        Text(
                            text = folder.files.joinToString(", ") { it.fileName },
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = AppTokens.Type.labelLg),
                            color = if (useTronColors) {
                                tronTextSecondary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                Spacer(modifier = Modifier.width(8.dp))

                // Unlike the folder icon, the chevron gets a description naming the action and the
                // folder, swapped with expanded. The chevron has no click handler of its own; taps
                // on it land on the header row's clickable.
                TronIcon(
                    imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (expanded) {
                        "Hide the files kept under ${folder.headline}"
                    } else {
                        "Show the files kept under ${folder.headline}"
                    },
                    tint = if (useTronColors) tronGold else MaterialTheme.colorScheme.onSurfaceVariant,
                    size = 20.dp
                )
            }

            // File rows sit below the header Row, outside its clickable area, so tapping a file
            // opens it without collapsing the folder.
            if (expanded) {
                // Gap between the header and the first file row, shown only while expanded.
                Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
                // Rows appear in the order of folder.files, one per file, with no row when the
                // list is empty.
                folder.files.forEach { file ->
                    // A fresh tap lambda per render would count as a param change on
                    // every card recompose, missing DriveFileRow's skip.
                    val fileTap = remember(onFileClick, file) { { onFileClick(file) } }
                    // Each row gets the card's palette flag instead of reading it again, so row
                    // colors always match the header above them.
                    DriveFileRow(
                        file = file,
                        useTronColors = useTronColors,
                        onClick = fileTap
                    )
                }
            }
        }
    }
}
