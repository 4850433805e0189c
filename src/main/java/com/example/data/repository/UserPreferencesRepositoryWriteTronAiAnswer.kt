/*
 * Stores an AI assistant answer's enabled and choice-made flags under the Tron keys, the same way
 * the Spidey writer does.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

/** Helper to write Tron AI answer to preferences. */
internal suspend fun MutablePreferences.writeTronAiAnswer(answer: AiAssistantAnswer) {
    this[Keys.TRON_AI_ENABLED] = answer.enabled
    this[Keys.TRON_AI_CHOICE_MADE] = answer.choiceMade
}
