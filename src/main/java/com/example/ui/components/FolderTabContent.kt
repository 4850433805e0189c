/*
 * Draws one folder tab as a padded row: a 13 dp icon, a 5 dp gap, then the label. folderKey picks
 * only the icon. isSelected alone switches the icon tint and text color between the theme's
 * primary and onSurfaceVariant colors, and the text weight between bold and medium. Content reads
 * MaterialTheme, so it must be called from inside a composition.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Drafts
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class FolderTabContent(
    private val folderKey: String,
    private val isSelected: Boolean,
    private val label: String
) {
    @Composable
    fun Content() {
        // Keys are matched exactly and case-sensitively, so any other key, such as "inbox" in
        // lower case, falls through to the delete icon.
        val icon = when (folderKey) {
            "INBOX" -> Icons.Default.Inbox
            "DRAFTS" -> Icons.Default.Drafts
            "SENT" -> Icons.AutoMirrored.Filled.Send
            else -> Icons.Default.Delete
        }
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TronIcon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = if (isSelected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = if (isSelected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
