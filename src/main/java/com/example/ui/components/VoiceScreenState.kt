/*
 * Immutable snapshot of the voice screen phase, voice options, chosen voice id and picker
 * visibility.
 */
package com.example.ui.components

import com.example.util.VenomVoiceSelection

data class VoiceScreenState(
    val phase: VoicePhase = VoicePhase.GETTING_READY,
    val voices: List<VenomVoiceSelection.Option> = emptyList(),
    val chosenVoiceId: String? = null,
    val pickerOpen: Boolean = false,
)
