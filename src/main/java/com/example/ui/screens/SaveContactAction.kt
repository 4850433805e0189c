/*
 * Click handler for saving a contact. It plays a long-press haptic, then sends the phone and
 * display name to the supplied callback or, when no callback was given, to a shared MutableState.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

internal class SaveContactAction(
    private val haptic: HapticFeedback,
    private val onSaveContactClick: ((String, String) -> Unit)?,
    private val log: CallLogEntity,
    private val grouped: GroupedCallLog,
    private val activeSaveContactDelegate: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The run branch executes only when the callback is null, because invoke returns Unit,
        // which is never null; when a callback exists, the state is left untouched.
        onSaveContactClick?.invoke(log.phone, grouped.displayName) ?: run {
            activeSaveContactDelegate.value = Pair(log.phone, grouped.displayName)
        }
    }
}
