/*
 * Turns raw phone strings into per-person keys through ContactKeyRules.canonicalKey, so that
 * differently formatted copies of one number match. spellings expands a number into equivalent
 * forms, and dedupeByPerson keeps one item per caller-supplied key.
 */
package com.example.util

import com.example.data.model.ContactKeyRules

/** One key per saved person, across different spellings and formatting of the same number. */
object PhonebookPersonKey {

    fun personKey(rawPhone: String): String {
        val phone = rawPhone.trim()
        if (phone.isEmpty()) return ""
        val canonical = ContactKeyRules.canonicalKey(phone)
        if (canonical.isNotEmpty()) return canonical
        // With no canonical key, any string containing a digit gets an empty key. A name without
        // digits keys by its lowercase form, so "Mom" gives "mom".
        return if (phone.any { it.isDigit() }) "" else phone.lowercase()
    }

    /** Only spellings of the same person (never non-numeric names for numeric contacts). */
    fun spellings(rawPhone: String): Set<String> {
        val phone = rawPhone.trim()
        if (phone.isEmpty()) return emptySet()
        val key = personKey(phone)
        if (key.isEmpty()) return setOf(phone)
        // A name without digits has only two spellings: its trimmed form and its lowercase key.
        if (ContactKeyRules.canonicalKey(phone).isEmpty()) return setOf(phone, key)
        return LinkedHashSet<String>().apply {
            add(phone)
            addAll(ContactKeyRules.spellingForms(phone))
            // Each candidate, including the zero-prefixed key, survives only if it canonicalizes
            // back to the same key.
            add("0${key}")
        }.filter { it.isNotBlank() }.filter { ContactKeyRules.canonicalKey(it) == key }.toSet()
    }

    fun <T> dedupeByPerson(
        items: List<T>,
        keyOf: (T) -> String,
        isPreferred: (candidate: T, existing: T) -> Boolean = { _, _ -> false },
    ): List<T> {
        val byPerson = LinkedHashMap<String, T>()
        items.forEach { item ->
            val key = keyOf(item).ifBlank { return@forEach }
            val existing = byPerson[key]
            if (existing == null || isPreferred(item, existing)) byPerson[key] = item
        }
        return byPerson.values.toList()
    }
}
