/*
 * Renders an inline form for editing one social link, with emoji, title and URL fields bound to
 * MutableState holders, and Cancel and Save buttons. Every read and write on those holders goes
 * through small extension helpers. Cancel clears the editing index. Save hands the link, its
 * index, the edited fields, the link list and the status holders to saveLink.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AppShape

import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own: the MutableState arguments belong to the caller, so this form and the
 * surrounding screen read and write the same values.
 */
internal class EditLinkFormContent(
    // Edit link fields
    private val editIcon: MutableState<String>,
    private val editTitle: MutableState<String>,
    private val editUrl: MutableState<String>,

    // Render dependencies
    private val profileHandle: MutableState<String>,
    private val link: SocialLink,
    private val idx: Int,
    private val links: MutableState<List<SocialLink>>,
    private val editingLinkIndex: MutableState<Int?>,

    // Status
    private val statusMessage: MutableState<String>,
    private val statusIsError: MutableState<Boolean>,

    // Coroutine scope
    private val scope: CoroutineScope
) {
    /**
     * Declared on ColumnScope, so it can only be called inside a Column; the nested Column adds
     * 12dp padding and 8dp gaps between the heading, the fields and the buttons.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Edit Link", color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp, fontWeight = FontWeight.Bold)

            // Title + Icon row
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Fixed at 60dp so the emoji field stays narrow, while the title field's
                // weight(1f) takes the rest; in a 300dp row the title gets 300 - 60 - 6 = 234dp.
                OutlinedTextField(
                    value = editIcon.readEditIcon(), onValueChange = editIcon.editIconChange(),
                    modifier = Modifier.width(60.dp),
                    label = { Text("Emoji", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp) },
                    singleLine = true,
                    shape = AppShape.chip
                )
                OutlinedTextField(
                    value = editTitle.readEditTitle(), onValueChange = editTitle.editTitleChange(),
                    modifier = Modifier.weight(1f),
                    label = { Text("Title", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp) },
                    singleLine = true,
                    shape = AppShape.chip
                )
            }

            // URL field
            OutlinedTextField(
                value = editUrl.readEditUrl(), onValueChange = editUrl.editUrlChange(),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
                shape = AppShape.chip
            )

            // Save + Cancel buttons
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons use weight 1f, so they split the row evenly after the 8dp gap,
                // giving 146dp each in a 300dp row; clearEditingIndex() runs during composition,
                // and its result becomes the click handler.
                OutlinedButton(
                    onClick = editingLinkIndex.clearEditingIndex(),
                    modifier = Modifier.weight(1f),
                    shape = AppShape.chip
                ) { Text("Cancel", color = MaterialTheme.colorScheme.onSurface, fontSize = 10.sp) }
                // saveLink is called on every recomposition, not on tap, and must return the () ->
                // Unit that Button invokes; it captures the current link, idx, scope and shared
                // state holders.
                Button(
                    onClick = saveLink(link, scope, editTitle, editUrl, editIcon, links, idx, profileHandle, editingLinkIndex, statusMessage, statusIsError),
                    modifier = Modifier.weight(1f),
                    shape = AppShape.chip
                ) { Text("Save", fontWeight = FontWeight.Bold, fontSize = 10.sp) }
            }
        }
    }
}
