/*
 * Clears the phonebook name, then reloads it on the IO dispatcher. It returns early when both
 * numbers are blank.
 */
package com.example

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CallActivity.loadDirectPhonebookName(
  cleanPhone: String,
  directPhonebookNameDelegate: MutableState<String?>
) {
  // Resetting first keeps an earlier caller's name from showing while the lookup runs.
  directPhonebookNameDelegate.value = null
  if (cleanPhone.isBlank() && currentPhone.isBlank()) return

  val contactName = withContext(Dispatchers.IO) { lookupDirectPhonebook(cleanPhone) }
  directPhonebookNameDelegate.value = contactName
}
