/*
 * Turns a raw phone string into the identity key that the Family Circle rules compare, and
 * compares two strings by that key.
 */
package com.example.util

import com.example.data.model.ContactKeyRules
import java.util.Locale

/**
 * One stable identity string for a phone number.
 *
 * Delegates to [ContactKeyRules.canonicalKey] and returns "" for blank input.
 * When that yields nothing, the lowercased trimmed text is the identity, so a
 * digit-free placeholder (e.g. "unknown") still has an identity of its own.
 */
object FamilyCircleIdentity {

    fun canonicalKey(rawPhone: String): String {
        val trimmed = rawPhone.trim()
        if (trimmed.isEmpty()) return ""
        val canonical = ContactKeyRules.canonicalKey(trimmed)
        // Example: " Unknown " trims to "Unknown"; if ContactKeyRules returns "", the key is
        // "unknown".
        return canonical.ifEmpty { trimmed.lowercase(Locale.ROOT) }
    }

    /**
     * `true` when two raw phone strings refer to the same person: their
     * canonical keys match. A blank side never claims an identity, so two
     * blank strings are not "the same person".
     */
    fun isSamePerson(phoneA: String, phoneB: String): Boolean {
        val keyA = canonicalKey(phoneA)
        // Only keyA needs the blank check: once it is non-blank, equality already excludes a blank
        // keyB.
        return keyA.isNotBlank() && keyA == canonicalKey(phoneB)
    }
}
