/*
 * Marks a staff device as revoked in the local database.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity

internal suspend fun revokeStaffDeviceFromDatabase(
    database: WhoCallerDatabase,
    entity: StaffDeviceEntity,
) {
    // Only the entity's deviceId is used.
    database.staffDeviceDao().revokeStaffDevice(entity.deviceId)
}
