/*
 * Immutable record of one staff call with a customer, plus lead status and notes.
 */
package com.example.data.model

/**
 * Unless given, timestamp and syncedAt each take the current time when constructed.
 */
data class StaffCallLogEntity(
    val id: Long = 0,
    val deviceId: String,
    val staffName: String,
    val staffPhone: String,
    val customerName: String = "Customer",
    val customerPhone: String,
    val callType: String = "INCOMING",
    val durationSeconds: Int = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val simSlot: Int = 1,
    val leadStatus: String = "NEW",
    val notes: String = "",
    val recordingPath: String = "",
    val syncedAt: Long = System.currentTimeMillis()
)
