/*
 * Supplies phone-number keys: a canonical key for grouping, and the set of spellings a number may
 * be stored under elsewhere.
 */
package com.example.util

import com.example.data.model.ContactKeyRules

object ContactPhoneKeys {

    /** Stable key for dedup/grouping, taken from [PhoneNumberNormalizer]. */
    fun canonicalKey(phone: String): String = PhoneNumberNormalizer.canonicalKey(phone)

    fun spellings(phone: String): Set<String> {
        val trimmed = phone.trim()
        if (trimmed.isEmpty()) return emptySet()
        val out = LinkedHashSet<String>()
        out.add(trimmed)
        out.addAll(PhoneNumberNormalizer.getVariations(trimmed))
        val digits = trimmed.filter { it.isDigit() }
        if (digits.length >= 10) out.add(digits.takeLast(10))
        val canon = ContactKeyRules.canonicalKey(trimmed)
        // A 10-digit canonical key such as 9876543210 also adds +919876543210, 919876543210 and
        // 09876543210. The result keeps insertion order and drops blank entries.
        if (canon.length == 10) {
            out.add("+91$canon")
            out.add("91$canon")
            out.add("0$canon")
        }
        return out.filter { it.isNotBlank() }.toSet()
    }
}
