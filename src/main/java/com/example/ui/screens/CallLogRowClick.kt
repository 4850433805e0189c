/*
 * Click handler object for a call-log row: the shared selection-mode flag decides whether the
 * row's phone edits the shared selection list or goes to the call callback.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CallLogEntity

// In selection mode a click toggles the row's number; otherwise it starts a call.
internal class CallLogRowClick(
    private val isSelected: Boolean,
    private val log: CallLogEntity,
    private val onCallClick: (String, String) -> Unit,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedPhoneNumbers: MutableState<List<String>>,
) : Function0<Unit> {
    override fun invoke() {
        if (isSelectionMode.value) {
            if (isSelected) {
                // isSelected is fixed when the object is built, so it must match the list at that
                // time; minus drops only the first match, so [a, b, a] minus a gives [b, a].
                selectedPhoneNumbers.value = selectedPhoneNumbers.value - log.phone
            } else {
                selectedPhoneNumbers.value = selectedPhoneNumbers.value + log.phone
            }
        } else {
            // Passes the phone first, then the caller name.
            onCallClick(log.phone, log.callerName)
        }
    }
}
