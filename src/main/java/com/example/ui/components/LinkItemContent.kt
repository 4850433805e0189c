/*
 * Renders one row of a lazy list of social links and switches between an editor card and a
 * read-only display card. Which card appears depends on whether the shared editing index matches
 * this row. Every edit field, the link list, the status text and the flags are MutableState
 * handles owned by the caller and passed to the child composables, so a write from the editor, the
 * display card or the deletion dialog recomposes every row that reads them. A removal confirmation
 * dialog is added below the card when the shared deleting index equals this row.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import kotlinx.coroutines.CoroutineScope

class LinkItemContent(
	private val items: List<SocialLink>,
	private val editingLinkIndex: MutableState<Int?>,
	private val editIcon: MutableState<String>,
	private val editTitle: MutableState<String>,
	private val editUrl: MutableState<String>,
	private val scope: CoroutineScope,
	private val profileHandle: MutableState<String>,
	private val links: MutableState<List<SocialLink>>,
	private val statusMessage: MutableState<String?>,
	private val statusIsError: MutableState<Boolean>,
	private val showAddLinkForm: MutableState<Boolean>,
	private val deletingLinkIndex: MutableState<Int?>
) {
	@Composable
	operator fun LazyItemScope.invoke(index: Int) {
		// The index must lie within items; an index outside it throws here before anything is
		// drawn.
		val link = items[index]
		// A single shared index is compared, so at most one row is in edit mode, and null means no
		// row is being edited.
		val isEditing = editingLinkIndex.value == index
		if (isEditing) {
			Card(
				modifier = Modifier.fillMaxWidth(),
				shape = AppShape.thumbnail,
				colors = CardDefaults.cardColors(
					containerColor = MaterialTheme.colorScheme.surface,
				),
				border = BorderStroke(
					1.dp,
					MaterialTheme.colorScheme.outlineVariant
				)
			) {
				EditLinkEditor(
					editIcon = editIcon,
					editTitle = editTitle,
					editUrl = editUrl,
					link = link,
					index = index,
					scope = scope,
					profileHandle = profileHandle,
					editingLinkIndex = editingLinkIndex,
					links = links,
					statusMessage = statusMessage,
					statusIsError = statusIsError
				)
			}
		} else {
			Card(
				modifier = Modifier.fillMaxWidth(),
				shape = AppShape.thumbnail,
				colors = CardDefaults.cardColors(
					containerColor = MaterialTheme.colorScheme.surface,
				),
				border = BorderStroke(
					1.dp,
					MaterialTheme.colorScheme.outlineVariant
				)
			) {
				LinkDisplay(
					link = link,
					index = index,
					editingLinkIndex = editingLinkIndex,
					editTitle = editTitle,
					editUrl = editUrl,
					editIcon = editIcon,
					showAddLinkForm = showAddLinkForm,
					deletingLinkIndex = deletingLinkIndex
				)
			}
		}
		// This check is separate from the editing branch, so the dialog can appear while the row
		// is also in edit mode.
		if (deletingLinkIndex.value == index) {
			// Wrapping the dismiss lambda in remember keeps the same instance across
			// recompositions.
			TronConsoleAlertDialog(
				// Dismissing the confirmation clears the pending deletion
				onDismissRequest = remember { { deletingLinkIndex.value = null } },
				confirmButton = {
					ConfirmLinkRemoval(link, scope, profileHandle, index, links, deletingLinkIndex, statusMessage, statusIsError)
				},
				dismissButton = {
					DismissLinkDeletion(deletingLinkIndex)
				},
				icon = iconLambda(),
				title = titleLambda(),
				text = {
					RemoveLinkText(link)
				},
				contentDescription = "Take it off"
			)
		}
	}
}
