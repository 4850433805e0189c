/*
 * Holds one call history record with defaults, and formats its timestamp and id into a readable
 * identifier.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// A single entry of the call history
data class CallLogEntity(
    val id: Long = 0,
    val phone: String,
    val callerName: String,
    val callType: CallType,
    val timestamp: Long = System.currentTimeMillis(),
    val durationSeconds: Int = 0,
    val isSpam: Boolean = false,
    val spamCategory: String? = null,
    val location: String = "Unknown",
    val tag: String = "Unknown",
    val simSlot: Int = 1 // Default to SIM 1
) {
    /**
     * Generates a unique call log identifier in format CALL-{yyyyMMdd}-{NNNNN}
     */
    fun getCallLogUniqueId(): String {
        // Dates follow the device's default time zone, so the same timestamp can give different
        // days on different devices.
        val dateFormatter = SimpleDateFormat("yyyyMMdd", Locale.US)
        val dateStr = dateFormatter.format(Date(timestamp))
        // Id 0 or below becomes 00001 and 123 becomes 00123; ids above 99999 keep all their
        // digits.
        val seqStr = String.format(Locale.US, "%05d", id.coerceAtLeast(1))
        return "CALL-$dateStr-$seqStr"
    }
}
