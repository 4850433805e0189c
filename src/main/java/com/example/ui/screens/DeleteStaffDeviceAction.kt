/*
 * A no-argument handler that passes only the staff device's deviceId, not the whole entity, to
 * onDeleteStaffDevice.
 */
package com.example.ui.screens

import com.example.data.model.StaffDeviceEntity

internal class DeleteStaffDeviceAction(
    private val onDeleteStaffDevice: (String) -> Unit,
    private val staff: StaffDeviceEntity
) : Function0<Unit> {
    override fun invoke() {
        onDeleteStaffDevice(staff.deviceId)
    }
}
