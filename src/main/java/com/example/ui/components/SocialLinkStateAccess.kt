/*
 * The small reads, writes and click handlers that the link-in-bio editor (EditLinkFormContent,
 * EditLinkClick, RemoveLinkAction, ShowDeleteLinkConfirm, HideDeleteLinkConfirm, deleteSocialLink)
 * calls on the caller's MutableState holders.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun setDeletingLinkIndex(state: MutableState<Int?>, idx: Int?) { state.value = idx }
internal fun getLinks(state: MutableState<List<SocialLink>>): List<SocialLink> = state.value
internal fun setLinks(state: MutableState<List<SocialLink>>, links: List<SocialLink>) { state.value = links }
internal fun setStatusMessage(state: MutableState<String>, message: String) { state.value = message }
internal fun setStatusIsError(state: MutableState<Boolean>, isError: Boolean) { state.value = isError }
internal fun getProfileHandle(state: MutableState<String>): String = state.value.trim().removePrefix("@").lowercase()

internal fun MutableState<Int?>.setEditingLinkIndex(idx: Int) { value = idx }
internal fun MutableState<String>.setEditTitle(title: String) { value = title }
internal fun MutableState<String>.setEditUrl(url: String) { value = url }
internal fun MutableState<String>.setEditIcon(icon: String) { value = icon }
internal fun MutableState<Boolean>.setShowAddLinkForm(show: Boolean) { value = show }

internal fun MutableState<String>.readEditIcon(): String = value
internal fun MutableState<String>.readEditTitle(): String = value
internal fun MutableState<String>.readEditUrl(): String = value
internal fun MutableState<String>.editIconChange(): (String) -> Unit = { value = it }
internal fun MutableState<String>.editTitleChange(): (String) -> Unit = { value = it }
internal fun MutableState<String>.editUrlChange(): (String) -> Unit = { value = it }
internal fun MutableState<Int?>.clearEditingIndex(): () -> Unit = ClearEditingLinkIndexAction(this)

/** The Save button's handler: [SaveSocialLinkEditAction] for the link at [idx]. */
internal fun saveLink(
    link: SocialLink, scope: CoroutineScope, editTitle: MutableState<String>, editUrl: MutableState<String>,
    editIcon: MutableState<String>, links: MutableState<List<SocialLink>>, idx: Int, profileHandle: MutableState<String>,
    editingLinkIndex: MutableState<Int?>, statusMessage: MutableState<String>, statusIsError: MutableState<Boolean>,
): () -> Unit = SaveSocialLinkEditAction(link, scope, editTitle, editUrl, editIcon, links, idx, profileHandle, editingLinkIndex, statusMessage, statusIsError)
