/*
 * Draws one row of a tag filter list, with a bookmark icon and cleaned label on the left and a
 * checkbox on the right, all styled by isSelected. The row keeps no state of its own. Checkbox
 * changes go through TagCheckboxChange, which writes into the caller-owned interaction flag and
 * pending selection set.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppTokens
import com.example.util.TagColorHelper

@Composable
internal fun TagFilterRowContent(
    isSelected: Boolean,
    tag: String,
    hasInteractedState: MutableState<Boolean>,
    tempSelectedTagsState: MutableState<Set<String>>
) {
    // SpaceBetween places the icon-and-label group at the start and the checkbox at the end of the
    // full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) ,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description, and its tint turns primary when selected,
            // matching the label.
            TronIcon(
                imageVector = Icons.Default.Bookmark,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Shows the cleaned tag text, while the raw tag remains the selection key.
            Text(
                text = TagColorHelper.cleanTag(tag),
                color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontSize = AppTokens.Type.labelLg,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                )
            )
        }
        Checkbox(
            checked = isSelected,
            onCheckedChange = remember(tag) {
                TagCheckboxChange(tag, hasInteractedState, tempSelectedTagsState)
            },
            modifier = Modifier.size(AppTokens.Icon.md)
        )
    }
}
