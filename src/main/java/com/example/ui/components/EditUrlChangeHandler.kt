/*
 * Change handler that writes every typed URL into the shared URL state, with no trimming or
 * checks.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

internal class EditUrlChangeHandler(private val editUrlState: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) {
    editUrlState.value = value
  }
}
