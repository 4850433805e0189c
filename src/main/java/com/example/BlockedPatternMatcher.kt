/*
 * Stores the first non-blank pattern found case-insensitively inside the current name, or null;
 * for example, "spam" matches "Likely SPAM".
 */
package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun CallActivity.matchBlockedPattern(
  blockedPatternsDelegate: State<Set<String>>,
  matchedPatternDelegate: MutableState<String?>
) {
  val patternsList = blockedPatternsDelegate.value
  val matched = patternsList.firstOrNull { pattern ->
    pattern.isNotBlank() && currentName.lowercase().contains(pattern.lowercase())
  }
  matchedPatternDelegate.value = matched
}
