/*
 * Passes the pairing code straight to the staff-device DAO and returns its nullable result
 * unchanged.
 */
package com.example

// Looks up a staff device in the local database by its pairing code
internal suspend fun findStaffDeviceByPairingCode(
    db: com.example.data.db.WhoCallerDatabase,
    pairingCode: String
): com.example.data.model.StaffDeviceEntity? {
    return db.staffDeviceDao().getStaffDeviceByPairingCode(pairingCode)
}
