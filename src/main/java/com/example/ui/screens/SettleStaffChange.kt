package com.example.ui.screens

import com.example.data.model.StaffDeviceEntity

/** Hand the restored and optimistic records of a staff change to [settle]. */
internal fun settleStaffChange(
    settle: (StaffDeviceEntity, StaffDeviceEntity) -> Unit,
    restored: StaffDeviceEntity,
    optimistic: StaffDeviceEntity,
) = settle(restored, optimistic)
