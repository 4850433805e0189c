/*
 * Two small staff dialogs of the supervision dashboard: the monthly goal of one staff member, its
 * sales target, deals target and commission rate (EditGoalsDialog), and the name their paired
 * device shows under (EditDeviceDialog). Each only collects the values; the caller stores them.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.example.data.model.StaffDeviceEntity

/**
 * [onSave] gets [staff] with the monthly sales target, deals target and commission rate (percent)
 * given; the deals target must be a whole number above zero, the other two numbers not below zero.
 */
@Composable
fun EditGoalsDialog(
    staff: StaffDeviceEntity,
    onDismiss: () -> Unit,
    onSave: (StaffDeviceEntity) -> Unit,
) {
    var salesTarget by rememberSaveable(staff.deviceId) { mutableStateOf(staff.monthlySalesTarget.toString()) }
    var goal by rememberSaveable(staff.deviceId) { mutableStateOf(staff.targetDealsCount.toString()) }
    var rate by rememberSaveable(staff.deviceId) { mutableStateOf(staff.commissionRatePercent.toString()) }
    val parsed = goal.trim().toIntOrNull()
    val target = salesTarget.trim().toDoubleOrNull()
    val percent = rate.trim().toDoubleOrNull()
    BusinessStageDialog(
        title = "Monthly goal",
        subtitle = null,
        confirmLabel = "Save",
        confirmEnabled = parsed != null && parsed > 0 && target != null && target >= 0.0 && percent != null && percent >= 0.0,
        onDismiss = onDismiss,
        onConfirm = {
            if (parsed != null && target != null && percent != null) {
                onSave(staff.copy(monthlySalesTarget = target, targetDealsCount = parsed, commissionRatePercent = percent))
            }
        },
    ) {
        BusinessFormField("Monthly sales target (₹)", salesTarget, { salesTarget = it }, number = true)
        BusinessFormField("Deals target", goal, { goal = it }, number = true)
        BusinessFormField("Commission rate (%)", rate, { rate = it }, number = true)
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
