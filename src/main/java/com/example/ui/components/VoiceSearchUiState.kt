package com.example.ui.components

import com.example.data.model.CallerEntity

/**
 * Closed set of voice-search dialog states, from listening and searching through one, several or
 * no matching contacts to an error message; each match outcome keeps its query.
 */
sealed class VoiceSearchUiState {
    object Listening : VoiceSearchUiState()
    data class Searching(val spokenQuery: String) : VoiceSearchUiState()
    data class Found(val contact: CallerEntity, val query: String) : VoiceSearchUiState()
    data class NotFound(val query: String) : VoiceSearchUiState()
    data class MultipleFound(val contacts: List<CallerEntity>, val query: String) : VoiceSearchUiState()
    data class Error(val message: String) : VoiceSearchUiState()
}
