/*
 * Opens the edit form for one link: invoking it marks idx as the link being edited, copies the
 * link's title, URL and icon into the edit fields, and hides the add-link form.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

private class EditLinkClick(
    // State setters for opening edit form
    private val editingLinkIndex: MutableState<Int?>,
    private val editTitle: MutableState<String>,
    private val editUrl: MutableState<String>,
    private val editIcon: MutableState<String>,
    private val showAddLinkForm: MutableState<Boolean>,
    private val idx: Int,
    private val link: SocialLink
) : () -> Unit {
    override fun invoke() {
        editingLinkIndex.setEditingLinkIndex(idx)
        editTitle.setEditTitle(link.title)
        editUrl.setEditUrl(link.url)
        editIcon.setEditIcon(link.icon)
        showAddLinkForm.setShowAddLinkForm(false)
    }
}

/** The edit button's handler for the link at [idx], as LinkRowContent asks for it. */
internal fun EditLinkAction(
    idx: Int,
    link: SocialLink,
    editingLinkIndex: MutableState<Int?>,
    editTitle: MutableState<String>,
    editUrl: MutableState<String>,
    editIcon: MutableState<String>,
    showAddLinkForm: MutableState<Boolean>,
): () -> Unit = EditLinkClick(editingLinkIndex, editTitle, editUrl, editIcon, showAddLinkForm, idx, link)
