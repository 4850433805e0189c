/*
 * Hands an updated staff device seat to the cloud service with the session phone, parentComp and
 * token, and returns the service's Result unchanged.
 */
package com.example.ui.screens

import com.example.data.api.StaffSeatSaveOutcome
import com.example.data.api.StaffSyncService
import com.example.data.model.StaffDeviceEntity

suspend fun saveStaffDeviceSeat(
    updated: StaffDeviceEntity,
    sessionAccountPhone: String,
    parentComp: String,
    sessionAccountToken: String
): Result<StaffSeatSaveOutcome> = StaffSyncService.saveStaffDeviceOnCloud(
    updated,
    sessionAccountPhone,
    parentComp,
    sessionAccountToken
)
