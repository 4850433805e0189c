/*
 * Opens the add-or-edit dialog for a stored alarm in edit mode, or shows a notice instead when the
 * alarm has no stored id yet.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.model.CallAlarmEntity

private class OpenAlarmEditorAction(
    private val alarm: CallAlarmEntity,
    private val context: Context,
    private val isEditingExisting: MutableState<Boolean>,
    private val showAddOrEditDialog: MutableState<CallAlarmEntity?>
) : () -> Unit {
    override fun invoke() {
        // Ids of 0 or below mark an unsaved alarm, such as a copy still under its negative id.
        if (alarm.id <= 0L) {
            TronConsoleNotifier.notify(context, "Your alarm is still being saved. You can change it in a moment.")
        } else {
            isEditingExisting.value = true
            showAddOrEditDialog.value = alarm
        }
    }
}
