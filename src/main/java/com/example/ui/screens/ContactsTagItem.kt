/*
 * Draws one row of a lazy tag list from an instance that holds the whole tag list, two callbacks
 * and two shared MutableState holders; Content picks its tag by index. The label is cleaned up for
 * display only, and both buttons act on the raw list entry. Rename never calls onRenameTag here:
 * it only puts the tag into the renaming-tag and rename-input states. A null onRenameTag just
 * hides the rename button. Delete is always shown and passes the tag to onDeleteTag.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens

/**
 * One tag row of a lazy tag list: a dot, the tag text without leading '#',
 * an optional rename button and a delete button.
 */
private class ContactsTagItem(
    private val items: List<String>,
    private val onRenameTag: ((oldTag: String, newTag: String) -> Unit)?,
    private val onDeleteTag: (String) -> Unit,
    private val contactScreenRenamingTag: MutableState<String?>,
    private val contactScreenRenameInput: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be in 0 until items.size, because list access throws for any other value.
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppShape.chip)
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, AppShape.chip)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the label all the width the buttons leave, so the buttons stay at
            // the right edge.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // dot indicator
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary)
                )
                Spacer(Modifier.width(8.dp))
                // trim() has to run before trimStart('#'), or leading spaces would keep the '#'
                // from being removed. For example, "  ##work " becomes "##work" and then "work".
                Text(
                    text = item.trim().trimStart('#'),
                    fontSize = AppTokens.Type.labelLg,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // rename button — only rendered when a rename handler is given
                if (onRenameTag != null) {
                    // The lambda is remembered per item and rebuilt when this slot shows a
                    // different tag. The state holders are not keys because they are fixed for the
                    // life of the instance.
                    val renameClick = remember(item) {
                        {
                            // Both states get the raw entry, so the rename input starts with any
                            // '#' and spaces that the label hides.
                            contactScreenRenamingTag.value = item
                            contactScreenRenameInput.value = item
                        }
                    }
                    // The button is sized to Icon.xl and the glyph inside to Icon.lg, so the touch
                    // area is larger than the icon.
                    IconButton(onClick = renameClick, modifier = Modifier.size(AppTokens.Icon.xl)) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = stringResource(com.example.R.string.cd_rename_tag),
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(AppTokens.Icon.lg)
                        )
                    }
                }

                // delete button
                val deleteClick = remember(onDeleteTag, item) {
                    { onDeleteTag(item) }
                }
                // Unlike rename, this button is always drawn and is rebuilt whenever onDeleteTag
                // or item changes.
                IconButton(onClick = deleteClick, modifier = Modifier.size(AppTokens.Icon.xl)) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = stringResource(com.example.R.string.action_remove),
                        tint = MaterialTheme.colorScheme.error,
                        modifier = Modifier.size(AppTokens.Icon.lg)
                    )
                }
            }
        }
    }
}
