/*
 * Names the three states the text-to-speech voice can be in.
 */
package com.example.ui.components

/** State of the text-to-speech voice. */
enum class VoicePhase {
    GETTING_READY,
    READY,
    UNAVAILABLE,
}
