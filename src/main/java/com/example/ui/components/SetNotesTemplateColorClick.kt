/*
 * Click action that saves the chosen option's hex value as a template's color, then closes the
 * color picker.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.repository.UserPreferencesRepository
import com.example.util.TagColorOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function0

internal class SetNotesTemplateColorClick(
  private val scope: CoroutineScope,
  private val userPrefs: UserPreferencesRepository,
  private val template: String,
  private val opt: TagColorOption,
  private val selectedColorTemplate: MutableState<String?>
) : Function0<Unit> {
  override fun invoke() {
    scope.launch {
      userPrefs.setNotesTemplateColor(template, opt.hex)
      // The picker is cleared in the same coroutine after the save call, so if that call throws,
      // the picker stays open.
      selectedColorTemplate.value = null
    }
  }
}
