/*
 * Holds the result of saving a staff seat, including its billing details.
 */
package com.example.data.api

data class StaffSeatSaveOutcome(
    val pairingCode: String,
    val seatPersisted: Boolean,
    val ledgerAppended: Boolean,
    val publishedPerMinuteRate: Double,
    val billingCycleId: String
)
