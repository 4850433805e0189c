/*
 * A no-argument handler that passes only the staff member's staffPhone to onDirectCall.
 */
package com.example.ui.screens

import com.example.data.model.StaffDeviceEntity

internal class StaffDirectCallAction(
    private val onDirectCall: (String) -> Unit,
    private val staff: StaffDeviceEntity
) : Function0<Unit> {
    override fun invoke() {
        onDirectCall(staff.staffPhone)
    }
}
