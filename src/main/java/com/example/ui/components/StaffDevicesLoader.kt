/*
 * Reads every staff device record through the staff device DAO in one suspending call and returns
 * it unchanged.
 */
package com.example.ui.components

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity

class StaffDevicesLoader(private val db: WhoCallerDatabase) {
    suspend fun load(): List<StaffDeviceEntity> {
        return db.staffDeviceDao().getAllStaffDevicesList()
    }
}
