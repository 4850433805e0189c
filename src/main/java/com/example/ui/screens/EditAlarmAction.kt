/*
 * Opens the alarm dialog in edit mode by raising the editing flag and putting this alarm into the
 * dialog state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CallAlarmEntity

internal class EditAlarmAction(private val alarm: CallAlarmEntity, private val isEditing: MutableState<Boolean>, private val showAddAlarmDialog: MutableState<CallAlarmEntity?>) : () -> Unit {
    override fun invoke() {
        isEditing.value = true
        showAddAlarmDialog.value = alarm
    }
}
