/*
 * Change handler for the icon text that stores a value only when it is two characters or fewer.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

internal class EditIconChangeHandler(private val editIconState: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) {
    // Length counts UTF-16 units, so a single emoji such as 🔗 already uses both slots.
    if (value.length <= 2) {
      editIconState.value = value
    }
  }
}
