/*
 * Commits a social link edit: it trims the fields, replaces the link at idx in the shared list,
 * launches a server update for links with a positive id, then clears the editing index and posts a
 * non-error status.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveSocialLinkEditAction(
  private val link: SocialLink,
  private val scope: CoroutineScope,
  private val editTitleState: MutableState<String>,
  private val editUrlState: MutableState<String>,
  private val editIconState: MutableState<String>,
  private val linksState: MutableState<List<SocialLink>>,
  private val idx: Int,
  private val profileHandleState: MutableState<String>,
  private val editingLinkIndexState: MutableState<Int?>,
  private val statusMessageState: MutableState<String>,
  private val statusIsErrorState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    val newTitle = editTitleState.value.trim()
    val newUrl = editUrlState.value.trim()
    // A blank title or URL makes the save return silently, leaving the list, editing index and
    // status unchanged.
    if (newTitle.isBlank() || newUrl.isBlank()) return
    val updated = link.copy(
      title = newTitle,
      url = newUrl,
      icon = editIconState.value.ifBlank { "🔗" },
    )
    // A new list is assigned instead of being changed in place, so the state sees a new value. idx
    // must be inside the list.
    val mutable = linksState.value.toMutableList()
    mutable[idx] = updated
    linksState.value = mutable
    // Links with id 0 or less change only locally. The launched update is not awaited, and its
    // result is unused.
    if (link.id > 0) {
      scope.launch {
        HostingerSyncService.updateSocialLink(
          profileHandleState.value,
          link.id,
          newTitle,
          newUrl,
          editIconState.value.ifBlank { "🔗" },
        )
      }
    }
    editingLinkIndexState.value = null
    statusMessageState.value = "Link updated - tap Save to sync."
    statusIsErrorState.value = false
  }
}
