/*
 * Holds one scheduled alarm: its time of day as an hour and a minute, how it repeats, whom it
 * targets and what action it expects. Repeat, alarm, action, target and priority values are plain
 * strings, with defaults such as DAILY, CALL and SELF.
 */
package com.example.data.model

/**
 * createdAt defaults to the system clock reading taken when an instance is constructed without
 * one.
 */
data class CallAlarmEntity(
    val id: Long = 0,
    val title: String,
    val contactName: String = "",
    val targetPhone: String = "",
    val hour: Int,
    val minute: Int,
    val repeatType: String = "DAILY",
    val lookbackHours: Int = 12,
    val isEnabled: Boolean = true,
    val lastTriggeredDate: String = "",
    val alarmType: String = "CALL",
    val actionType: String = "PRAYING",
    val targetDurationSec: Int = 15,
    val failsafeEnabled: Boolean = true,
    val referenceVideoPath: String = "",
    val referenceMotionSignature: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val targetType: String = "SELF",
    val targetDeviceId: String = "",
    val targetRecipientName: String = "",
    val taskNotes: String = "",
    val priority: String = "NORMAL"
)
