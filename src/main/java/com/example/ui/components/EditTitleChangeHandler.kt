/*
 * Change handler that writes every typed title into the shared title state, unfiltered and
 * untrimmed.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

internal class EditTitleChangeHandler(private val editTitleState: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) {
    editTitleState.value = value
  }
}
