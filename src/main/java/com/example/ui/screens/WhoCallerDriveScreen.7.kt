/*
 * Draws one entry of a contact's document vault as a Compose row. The highlighted flag switches
 * every color at once: the icon, the button tint and both text lines move from the Material theme
 * colors to the tron gold and text colors.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronIconButton
import com.example.ui.theme.AppTokens
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextSecondary
import com.example.util.ContactDocumentVaultManager

// One row of a contact's document list: an icon, the file name, its size and date,
// and a button that opens the file.
@Composable
private fun DriveFileRow(
    file: ContactDocumentVaultManager.ContactVaultFile,
    highlighted: Boolean,
    onOpen: () -> Unit
) {
    // The minimum height comes from the touch-target token, so a row with a single short line
    // stays large enough to tap comfortably.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AppTokens.Spacing.touchTargetMin)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is chosen per file by driveFileIcon. It has no content description because the
        // trailing button already gives screen readers "Open" plus the file name.
        TronIcon(
            driveFileIcon(file),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (highlighted) tronGold else MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(10.dp))
        // The weight gives this column all the width left after the fixed icon, spacers and
        // button. Long names then ellipsize instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            // A long file name may wrap onto a second line before it is cut with an ellipsis.
            Text(
                text = file.fileName,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd),
                color = if (highlighted) tronText else MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The size and date are joined by a spaced hyphen on one line, which is truncated if
            // too wide.
            Text(
                text = "${file.formattedSize} - ${file.formattedDate}",
                style = MaterialTheme.typography.labelSmall.copy(fontSize = AppTokens.Type.labelSm),
                color = if (highlighted) tronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        // Only this button reacts to taps, by calling onOpen. The row itself has no click handler.
        TronIconButton(
            onClick = onOpen,
            icon = Icons.Default.OpenInNew,
            contentDescription = "Open ${file.fileName}",
            size = 18.dp,
            tint = if (highlighted) tronGold else MaterialTheme.colorScheme.primary
        )
    }
}
