package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.StaffDeviceEntity

/** Look up the staff slot registered under [pairingCode], or null if none matches. */
internal suspend fun lookupStaffDevice(db: WhoCallerDatabase, pairingCode: String): StaffDeviceEntity? =
    db.staffDeviceDao().getStaffDeviceByPairingCode(pairingCode)
