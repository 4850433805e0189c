/*
 * Shared rules for staff seats: whether a seat is recorded, which pairing code to show, and how
 * call logs, phones and rows are matched to one person. Phone identity always goes through
 * ContactKeyRules.canonicalKey.
 */
package com.example.data.api

import com.example.data.model.ContactKeyRules

object StaffSeatRules {

    /**
     * Null counts as recorded; only an explicit false means the seat is not in the records.
     */
    fun isSeatInTheRecords(persistedToCloud: Boolean?): Boolean = persistedToCloud != false

    fun seatCodeToShow(recordedCode: String, sentCode: String): String {
        val recorded = recordedCode.trim()
        // A trimmed recorded code wins; if it is blank, the trimmed sent code is used, so "  " and
        // " ab " give "ab".
        return recorded.ifBlank { sentCode.trim() }
    }

    fun seatCodeFor(seatPairingCode: String): String = seatPairingCode.trim().uppercase()

    fun callBelongsToSeat(logDeviceId: String, logStaffPhone: String, seatDeviceId: String, seatPhone: String): Boolean {
        val seatDevice = seatDeviceId.trim()
        val logDevice = logDeviceId.trim()
        // A case-insensitive device id match is checked first and is skipped when the seat has no
        // device id.
        if (seatDevice.isNotBlank() && logDevice.equals(seatDevice, ignoreCase = true)) return true
        if (!samePerson(logStaffPhone, seatPhone)) return false
        // Same person: accept the device id derived from the seat's phone key.
        return logDevice.equals("staff_${personKey(seatPhone, "")}", ignoreCase = true)
    }

    fun samePerson(firstPhone: String, secondPhone: String): Boolean {
        val first = ContactKeyRules.canonicalKey(firstPhone)
        val second = ContactKeyRules.canonicalKey(secondPhone)
        // Both keys must be non-empty, so two phones that give no key never count as the same
        // person.
        return first.isNotEmpty() && second.isNotEmpty() && first == second
    }

    fun personKey(phone: String, fallback: String): String {
        val key = ContactKeyRules.canonicalKey(phone)
        return if (key.isNotEmpty()) key else fallback.trim()
    }

    fun <T> oneRowPerPerson(rows: List<T>, keyOf: (T) -> String): List<T> {
        val seen = HashSet<String>()
        // HashSet.add is true only the first time it sees a key, so the first row for each key is
        // kept, in the original order.
        return rows.filter { seen.add(keyOf(it)) }
    }
}
