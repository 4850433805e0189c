/*
 * Defines the Room row for an enquiry in the enquiries table, with indexes on phone, status and
 * createdAt for lookups and ordering. Status and source hold string codes from EnquiryStatus and
 * EnquirySource, and deletion is marked through isDeleted and deletedAt rather than removing the
 * row.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Calendar

@Entity(
    tableName = "enquiries",
    indices = [
        Index(value = ["phone"]),
        Index(value = ["status"]),
        Index(value = ["createdAt"])
    ]
)
data class EnquiryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val enquiryNumber: String = "", // Formatted: ENQ-YYYY-{sequence}
    val phone: String,
    val name: String = "",
    val company: String = "",
    val title: String,
    val requirement: String = "",
    val budget: Double = 0.0,
    val status: String = EnquiryStatus.NEW,
    val source: String = EnquirySource.CALL,
    val callLogId: Long? = null,
    val quotationNumber: String = "",
    val quotationAmount: Double = 0.0,
    val quotationNotes: String = "",
    val tags: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    val deletedAt: Long = 0L
) {
    /**
     * Returns enquiryNumber when it has non-blank text; otherwise it pads the row id to four
     * digits after the year of createdAt, and coerceAtLeast turns an unsaved id of 0 into 1, so
     * for a row created in 2026 id 0 gives ENQ-2026-0001 and id 42 gives ENQ-2026-0042.
     */
    val formattedEnquiryId: String
        get() {
            if (enquiryNumber.isNotBlank()) return enquiryNumber
            // Fallback id built from the row id when no number was assigned
            val year = Calendar.getInstance().apply { timeInMillis = createdAt }.get(Calendar.YEAR)
            return String.format("ENQ-%d-%04d", year, id.coerceAtLeast(1L))
        }

    companion object {
        /**
         * Uses the current year, and takes the suffix one past the highest suffix that
         * [existingNumbers] hold for that year, padded to four digits, so ENQ-2026-0042 follows
         * ENQ-2026-0041 and no stored number is given out again.
         */
        fun generateEnquiryNumber(existingNumbers: List<String>): String {
            val year = Calendar.getInstance().get(Calendar.YEAR)
            val last = existingNumbers.filter { it.startsWith("ENQ-$year-") }.maxOfOrNull { it.substringAfterLast('-').toIntOrNull() ?: 0 } ?: 0
            return "ENQ-$year-${(last + 1).toString().padStart(4, '0')}"
        }
    }
}
