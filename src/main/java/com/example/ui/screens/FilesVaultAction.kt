/*
 * Click handler that gives haptic feedback, then writes the grouped caller's raw phone and display
 * name into shared Compose state for whatever reads the files-vault target.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

class FilesVaultAction(
    private val haptic: HapticFeedback,
    private val grouped: GroupedCallLog,
    private val activeFilesVaultContact: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // A blank raw phone is stored as it is, with no fallback to the canonical number.
        activeFilesVaultContact.value = Pair(grouped.rawPhone, grouped.displayName)
    }
}
