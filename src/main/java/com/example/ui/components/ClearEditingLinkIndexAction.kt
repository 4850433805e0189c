/*
 * Action that resets the editing-link index state to null, the same reset SaveSocialLinkEditAction
 * performs after a save.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

internal class ClearEditingLinkIndexAction(private val editingLinkIndexState: MutableState<Int?>) : () -> Unit {
  override fun invoke() {
    editingLinkIndexState.value = null
  }
}
