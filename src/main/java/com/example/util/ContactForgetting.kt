/*
 * Builds an insertion-ordered, de-duplicated set of spellings for a phone number. It draws on the
 * trimmed input, its digits, a 10-digit tail, the canonical key with 91 and +91 prefixes, and
 * ContactPhoneKeys spellings. evict passes each spelling to a caller-supplied removal.
 */
package com.example.util

import java.util.LinkedHashSet

/**
 * Collects every spelling under which a contact's phone number may be stored,
 * so a forget or veto can cover all of them.
 */
object ContactForgetting {

    /** All spellings to purge/veto for [phone]. Never empty for a usable number. */
    fun spellings(phone: String): Set<String> {
        val raw = phone.trim()
        // Because the set is empty here, evict never calls forget for blank input.
        if (raw.isEmpty()) return emptySet()
        val out = LinkedHashSet<String>()
        out.add(raw)
        val digits = raw.filter { it.isDigit() }
        if (digits.isNotBlank()) {
            out.add(digits)
            // 10-digit tail of the number.
            if (digits.length >= 10) out.add(digits.takeLast(10))
        }
        val canonical = ContactPhoneKeys.canonicalKey(raw)
        if (canonical.isNotBlank()) {
            out.add(canonical)
            // Only when canonicalKey returns exactly 10 characters are the "+91" and "91" forms of
            // it added.
            if (canonical.length == 10) {
                out.add("+91$canonical")
                out.add("91$canonical")
            }
        }
        // Plus the spellings ContactPhoneKeys knows for the number.
        out.addAll(ContactPhoneKeys.spellings(raw))
        // Removes any blank entries while keeping first-insertion order.
        return out.filterTo(LinkedHashSet()) { it.isNotBlank() }
    }

    /** Runs [forget] for every spelling of [phone]. */
    fun evict(phone: String, forget: (String) -> Unit) {
        spellings(phone).forEach(forget)
    }
}
