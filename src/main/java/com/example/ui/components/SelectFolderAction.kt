/*
 * Click callback: each call plays a text-handle-move haptic, then stores folderKey in the shared
 * selectedFolder state that other composables read.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class SelectFolderAction(
    private val haptic: HapticFeedback,
    private val folderKey: String,
    private val selectedFolder: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        selectedFolder.value = folderKey
    }
}
