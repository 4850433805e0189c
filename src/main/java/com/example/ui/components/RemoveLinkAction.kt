/*
 * Removes the link at idx from the local list at once, deletes server-known links in a background
 * coroutine, then clears the pending deletion and reports success.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveLinkAction(private val link: SocialLink, private val scope: CoroutineScope, private val profileHandle: MutableState<String>, private val links: MutableState<List<SocialLink>>, private val idx: Int, private val deletingLinkIndex: MutableState<Int?>, private val statusMessage: MutableState<String>, private val statusIsError: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Delete from server if it has an ID
        if (link.id > 0) {
            scope.launch { deleteSocialLink(link, profileHandle) }
        }
        // Copying first gives links a new list rather than mutating the old one; idx must be in
        // range or removeAt throws.
        val updated = getLinks(links).toMutableList(); updated.removeAt(idx); setLinks(links, updated)
        setDeletingLinkIndex(deletingLinkIndex, null)
        setStatusMessage(statusMessage, "Link removed.")
        setStatusIsError(statusIsError, false)
    }
}
