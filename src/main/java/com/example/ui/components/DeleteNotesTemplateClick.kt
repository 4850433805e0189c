/*
 * Click action that deletes one template from stored preferences.
 */
package com.example.ui.components

import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function0

internal class DeleteNotesTemplateClick(
  private val scope: CoroutineScope,
  private val userPrefs: UserPreferencesRepository,
  private val template: String
) : Function0<Unit> {
  override fun invoke() {
    // The delete runs in a coroutine on the given scope, so the click handler returns at once.
    scope.launch {
      userPrefs.deleteNotesTemplate(template)
    }
  }
}
