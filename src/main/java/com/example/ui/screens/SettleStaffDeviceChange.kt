/*
 * Runs the given settle callback on the main thread with the original and updated staff device,
 * suspending until it returns.
 */
package com.example.ui.screens

import com.example.data.model.StaffDeviceEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun settleStaffDeviceChange(
    entity: StaffDeviceEntity,
    updated: StaffDeviceEntity,
    settleStaffChange: (StaffDeviceEntity, StaffDeviceEntity) -> Unit
) = withContext(Dispatchers.Main) { settleStaffChange(entity, updated) }
