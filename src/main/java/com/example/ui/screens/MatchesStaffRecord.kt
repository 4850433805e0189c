/*
 * Reports whether any staff record has both the given device id and exactly the given last-sync
 * timestamp.
 */
package com.example.ui.screens

import com.example.data.model.StaffDeviceEntity

internal fun matchesStaffRecord(
    staffList: List<StaffDeviceEntity>,
    staffDid: String,
    staffTs: Long,
): Boolean {
    if (staffList.isNotEmpty()) {
        for (s in staffList) {
            if (s.deviceId == staffDid &&
                s.lastSyncTimestamp == staffTs
            ) {
                // Stops at the first match; an empty list gives false.
                return true
            }
        }
    }
    return false
}
