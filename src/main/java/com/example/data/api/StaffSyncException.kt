/*
 * Carries a staff sync failure reason; its message is the reason's summary.
 */
package com.example.data.api

class StaffSyncException(
    val reason: StaffSyncFailure,
    val httpStatus: Int? = null,
    val serverDetail: String = ""
) : Exception(reason.humanSummary)
