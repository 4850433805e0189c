/*
 * Click action that opens or closes the color picker for one template.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

internal class ManageNotesTemplateSelect(private val template: String, private val selectedColorTemplate: MutableState<String?>) : Function0<Unit> {
  override fun invoke() {
    // Toggles the color picker for this template.
    val current: String? = selectedColorTemplate.value
    (if (current == template) null else template).also {
      selectedColorTemplate.value = it
    }
  }
}
