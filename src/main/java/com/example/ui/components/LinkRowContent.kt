/*
 * Draws one saved social link as a row inside a card's column: its icon string, then its title and
 * URL stacked and cut to one line each, then edit and delete buttons. The buttons don't change the
 * list themselves; their handlers, EditLinkAction and ShowDeleteLinkConfirm, write this row's
 * index and link into the shared MutableState holders passed in, which the surrounding screen
 * reads to open the edit form or the delete confirmation.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTokens

/**
 * Draws the row when invoked with a card's ColumnScope (Kotlin allows no extension function type
 * as a supertype); every field is forwarded to the click handlers.
 */
internal class LinkRowContent(
    private val link: SocialLink,
    private val idx: Int,
    private val editingLinkIndex: MutableState<Int?>,
    private val editTitle: MutableState<String>,
    private val editUrl: MutableState<String>,
    private val editIcon: MutableState<String>,
    private val showAddLinkForm: MutableState<Boolean>,
    private val deletingLinkIndex: MutableState<Int?>
) {
    /**
     * Both click handlers are remembered with idx as a key, and the edit handler with link as
     * well, so a row that moves to another position or shows a changed link gets a new handler
     * instead of one holding the old index.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(
                modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                    text = link.icon,
                    modifier = Modifier.padding(end = 10.dp),
                    fontSize = AppTokens.Type.titleLg
            )
            // Weight 1f gives this column all the width left after the icon text and both
            // fixed-size buttons, which is what lets the ellipsis on long titles and URLs take
            // effect.
            Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
            ) {
                Text(
                        text = link.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                )
                Text(
                        text = link.url,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.5.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                )
            }
            // Edit
            IconButton(onClick = remember(idx, link) { EditLinkAction(idx, link, editingLinkIndex, editTitle, editUrl, editIcon, showAddLinkForm) }, modifier = Modifier.size(AppTokens.Icon.xl)) {
                Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Edit",
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Delete
            IconButton(onClick = remember(idx) { ShowDeleteLinkConfirm(idx, deletingLinkIndex) }, modifier = Modifier.size(AppTokens.Icon.xl)) {
                // Tapping delete only records idx as the pending deletion; the removal itself is
                // done separately by RemoveLinkAction, which also clears that index.
                Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Delete",
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
