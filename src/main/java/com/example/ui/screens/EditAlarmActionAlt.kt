/*
 * Switches the screen into editing and puts this alarm into the dialog state, so the dialog opens
 * with its data.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CallAlarmEntity

internal class EditAlarmActionAlt(private val alarm: CallAlarmEntity, private val isEditing: MutableState<Boolean>, private val showAddAlarmDialog: MutableState<CallAlarmEntity?>) : () -> Unit {
    override fun invoke() {
        isEditing.value = true
        showAddAlarmDialog.value = alarm
    }
}
