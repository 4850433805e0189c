/*
 * Releases the game's sound player when its Compose disposable effect leaves composition or
 * restarts on changed keys.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult

import com.example.util.GameSoundPlayer

class CandyCrushSoundDisposable(private val soundPlayer: GameSoundPlayer) : DisposableEffectResult {
    override fun dispose() {
        soundPlayer.release()
    }
}
