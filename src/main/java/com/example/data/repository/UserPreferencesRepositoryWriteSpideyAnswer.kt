/*
 * Copies both flags of an AI assistant answer into the Spidey preference keys within the same
 * preferences edit.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

/** Helper to write Spidey AI answer to preferences. */
internal suspend fun MutablePreferences.writeSpideyAnswer(answer: AiAssistantAnswer) {
    this[Keys.SPIDEY_AI_ENABLED] = answer.enabled
    this[Keys.SPIDEY_AI_CHOICE_MADE] = answer.choiceMade
}
