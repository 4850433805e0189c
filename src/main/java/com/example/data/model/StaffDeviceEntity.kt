/*
 * Holds one staff member's paired device as an immutable value: identity and role, pairing and
 * sync state, daily call activity, monthly sales target and incentive figures, and the last GPS
 * fix.
 */
package com.example.data.model

/**
 * Timestamp defaults are read from the clock each time an instance is built without them, while
 * copy() keeps the existing values; calculatedIncentive is stored as given, not computed here.
 */
data class StaffDeviceEntity(
    val deviceId: String,
    val staffName: String,
    val staffPhone: String,
    val department: String = "Sales",
    val role: String = "Sales Executive",
    val pairingCode: String = "",
    val pairingStatus: String = "PAIRED",
    val lastSyncTimestamp: Long = System.currentTimeMillis(),
    val deviceModel: String = "Android Device",
    val batteryLevel: Int = 100,
    val totalCallsToday: Int = 0,
    val totalTalkTimeSeconds: Long = 0,
    val leadsGenerated: Int = 0,
    val isOnline: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),

    // --- Staff sales incentive & target fields ---
    val monthlySalesTarget: Double = 0.0,
    val monthlySalesAchieved: Double = 0.0,
    val targetDealsCount: Int = 0,
    val achievedDealsCount: Int = 0,
    val commissionRatePercent: Double = 0.0,
    val calculatedIncentive: Double = 0.0,
    val incentiveStatus: String = "PENDING",
    val targetMonth: String = "",

    // --- GPS location fields ---
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracy: Float = 0f,
    val locationAddress: String = "",
    val locationTimestamp: Long = 0L
)
