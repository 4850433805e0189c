/*
 * Stateless helpers for a refresh. canonicalKey feeds oneRowPerPerson, which keys a LinkedHashMap
 * so that insertion order becomes output order. cleanPhone strips a number down to digits and plus
 * signs.
 */
package com.example.ui.coordinators

import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import kotlin.text.Regex

/**
 * Pure rules for contacts refresh: canonical phone keys and one-row-per-person
 * collapsing.
 *
 * ## Behavior contract
 * - Contacts collapse to ONE row per canonical phone key; rows whose key is blank
 *   are dropped.
 * - Between rows sharing a key, a REAL name (not blank / "Unknown"-family) beats a
 *   fallback name; otherwise the earlier row is kept.
 * - Output order is first-key-encounter order.
 */
object ContactsRefreshRules {

    /**
     * Matches every character except digits and '+', so "+1 (555) 010-0" cleans to "+15550100".
     */
    private val NON_DIGIT_PLUS = Regex("[^\\d+]")

    /** Canonical lookup key for a phone string — see [ContactKeyRules.canonicalKey].
     *  Falls back to the phone's digits, then to the trimmed phone. */
    fun canonicalKey(phone: String): String =
        ContactKeyRules.canonicalKey(phone).ifBlank {
            // If ContactKeyRules yields blank, the digits are used, then the trimmed text. So
            // "abc" keys as "abc" and is kept, while an all-space phone keys as "" and is dropped.
            phone.filter { it.isDigit() }.ifBlank { phone.trim() }
        }

    /** A saved/displayable phone: digits and plus signs only. */
    fun cleanPhone(phone: String): String = NON_DIGIT_PLUS.replace(phone, "")

    /** Collapse to one row per canonical phone key — see the class doc for the name
     *  precedence rules. */
    fun oneRowPerPerson(contacts: List<CallerEntity>): List<CallerEntity> {
        // LinkedHashMap keeps a key's first slot even when its value is replaced. A later
        // real-name row therefore takes the earlier row's position.
        val merged = LinkedHashMap<String, CallerEntity>()
        for (contact in contacts) {
            val key = canonicalKey(contact.phone)
            if (key.isBlank()) continue
            val existing = merged[key]
            // Example for one key: "Unknown", then "Ann", then "Bob". "Ann" replaces "Unknown",
            // and "Bob" is ignored because "Ann" is already real.
            merged[key] = if (existing == null) {
                contact
            } else if (hasRealName(contact.name) && !hasRealName(existing.name)) {
                // A real name replaces a row that only has a fallback name.
                contact
            } else {
                existing
            }
        }
        return merged.values.toList()
    }

    /**
     * Blank names and the three placeholders count as fallback, compared case-insensitively, so
     * "UNKNOWN CALLER" is a fallback too.
     */
    private fun hasRealName(name: String): Boolean {
        if (name.isBlank()) return false
        return !name.equals("Unknown", ignoreCase = true) &&
                !name.equals("Unknown Caller", ignoreCase = true) &&
                !name.equals("Unknown Number", ignoreCase = true)
    }
}
