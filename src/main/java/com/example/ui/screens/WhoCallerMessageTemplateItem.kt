/*
 * Draws one row of a templates list by looking up the row at index and choosing a card for its
 * TemplateRow subtype. The function keeps no state of its own: every editor, delete and send
 * holder is a MutableState owned by the caller. The card callbacks only write to those holders, or
 * hand them to the openEditor, openAddressEditor and openSendDialog helpers. What appears on
 * screen afterwards depends on whatever code reads those states.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.data.model.MessageTemplateEntity
import com.example.util.QuickTemplate
import com.example.util.TemplateShareHelper
import kotlinx.coroutines.CoroutineScope

// Renders one row of the templates list: either a message template or an address set.
@Composable
internal fun LazyItemScope.WhoCallerMessageTemplateItem(
    index: Int,
    items: List<TemplateRow>,
    scope: CoroutineScope,
    context: Context,
    editingTemplate: MutableState<MessageTemplateEntity?>,
    creatingNew: MutableState<Boolean>,
    titleInput: MutableState<String>,
    bodyInput: MutableState<String>,
    folderInput: MutableState<String>,
    pickedPicture: MutableState<Uri?>,
    pictureRemoved: MutableState<Boolean>,
    templateToDelete: MutableState<MessageTemplateEntity?>,
    editingAddressSet: MutableState<QuickTemplate?>,
    creatingAddressSet: MutableState<Boolean>,
    addressTitleInput: MutableState<String>,
    chosenPlaceIds: MutableState<List<String>>,
    addressSetToDelete: MutableState<QuickTemplate?>,
    sendingAddressSet: MutableState<QuickTemplate?>,
    sendingNumber: MutableState<String>,
    sendingTargetId: MutableState<String?>,
    sendingTargets: MutableState<List<TemplateShareHelper.ShareTarget>?>
) {
    // The when is a statement with no else branch, so a row matching neither case draws nothing;
    // an index outside items throws.
    when (val row = items[index]) {
        is TemplateRow.Words -> MessageTemplateCard(
            template = row.template,
            onEdit = {
                editingTemplate.openEditor(
                    creatingNew, titleInput, bodyInput, folderInput, pickedPicture,
                    pictureRemoved, row.template
                )
            },
            onDelete = {
                templateToDelete.value = row.template
            },
        )
        is TemplateRow.Places -> {
            // The callbacks below read row.template directly, which is the same object as
            // quickTemplate.
            val quickTemplate = row.template
            val places = row.places
            // Delete only records the candidate in addressSetToDelete and removes nothing itself.
            // Send passes scope and context on, because click handlers run outside composition.
            AddressSetCard(
                template = quickTemplate,
                places = places,
                onEdit = {
                    editingAddressSet.openAddressEditor(creatingAddressSet, addressTitleInput, chosenPlaceIds, row.template)
                },
                onDelete = {
                    addressSetToDelete.value = row.template
                },
                onSend = {
                    sendingAddressSet.openSendDialog(
                        scope, sendingNumber, sendingTargetId, sendingTargets, context, row.template
                    )
                },
            )
        }
    }
}
