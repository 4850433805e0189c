/*
 * A no-argument handler that forwards the staff member's staffPhone and then staffName to
 * onOpenChat.
 */
package com.example.ui.screens

import com.example.data.model.StaffDeviceEntity

internal class StaffOpenChatAction(
    private val onOpenChat: (String, String) -> Unit,
    private val staff: StaffDeviceEntity
) : Function0<Unit> {
    override fun invoke() {
        onOpenChat(staff.staffPhone, staff.staffName)
    }
}
