/*
 * A no-argument handler that forwards staffPhone and then staffName to onSendSms.
 */
package com.example.ui.screens

import com.example.data.model.StaffDeviceEntity

internal class StaffSendSmsAction(
    private val onSendSms: (String, String) -> Unit,
    private val staff: StaffDeviceEntity
) : Function0<Unit> {
    override fun invoke() {
        onSendSms(staff.staffPhone, staff.staffName)
    }
}
