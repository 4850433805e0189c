/*
 * Two small staff dialogs of the supervision dashboard: the daily call goal of one staff member
 * (EditGoalsDialog) and the name their paired device shows under (EditDeviceDialog). Each only
 * collects the value; the caller stores it against the staff id.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/** [onSave] gets (staffId, goal); a goal must be a whole number above zero. */
@Composable
fun EditGoalsDialog(
    initialGoal: Int,
    staffId: String,
    onDismiss: () -> Unit,
    onSave: (String, Int) -> Unit,
) {
    var goal by rememberSaveable(staffId) { mutableStateOf(initialGoal.toString()) }
    val parsed = goal.trim().toIntOrNull()
    BusinessStageDialog(
        title = "Daily call goal",
        subtitle = null,
        confirmLabel = "Save",
        confirmEnabled = parsed != null && parsed > 0,
        onDismiss = onDismiss,
        onConfirm = { parsed?.let { onSave(staffId, it) } },
    ) {
        BusinessFormField("Calls per day", goal, { goal = it }, number = true)
    }
}

/** [onSave] gets (staffId, new device name); a blank name is not offered. */
@Composable
fun EditDeviceDialog(
    currentName: String,
    staffId: String,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    var name by rememberSaveable(staffId) { mutableStateOf(currentName) }
    BusinessStageDialog(
        title = "Device details",
        subtitle = null,
        confirmLabel = "Save",
        confirmEnabled = name.isNotBlank(),
        onDismiss = onDismiss,
        onConfirm = { onSave(staffId, name.trim()) },
    ) {
        BusinessFormField("Device name", name, { name = it })
    }
}
