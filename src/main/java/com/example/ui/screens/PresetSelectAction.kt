/*
 * Click handler that selects a preset and overwrites the custom title with it, replacing any typed
 * title.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

private class PresetSelectAction(
    private val preset: String,
    private val selectedPreset: MutableState<String>,
    private val customTitle: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedPreset.value = preset
        customTitle.value = preset
    }
}
