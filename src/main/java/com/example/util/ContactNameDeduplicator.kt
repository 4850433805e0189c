/*
 * Merges (name, phone) pairs so that each distinct name becomes one contact holding all of its
 * distinct numbers. Rows are kept in a list in first-seen order, while a map finds an existing row
 * by its normalized name key. Placeholder names bypass the map and get one row per entry, titled
 * with the number. Each row drops repeated numbers by canonical key and, on output, picks as
 * primary the first number that contains a digit.
 */
package com.example.util

import com.example.data.model.ContactKeyRules

/**
 * Groups entries by display name: each name gets **one** primary number, the other numbers
 * are kept as extra numbers of that contact.
 */
object ContactNameDeduplicator {

    private val GAPS = Regex("\\s+")

    /** Names that carry no real person identity (case-insensitive match). */
    private val PLACEHOLDER_NAMES = setOf(
        "unknown",
        "unknown caller",
        "unknown number",
        "unlisted number",
        "private number",
        "no name",
        "spam",
        "not provided",
    )

    /**
     * Example: [("Ann Lee","111"), ("ann  lee","222"), ("Unknown","333")] yields Ann Lee with
     * primary 111 and extra 222, then a contact titled 333. Entries with both parts blank are
     * skipped. A real name with a blank phone still yields a contact with an empty primary.
     * Placeholder entries are never merged, even when they repeat the same number.
     */
    fun oneNumberPerName(entries: List<Pair<String, String>>): List<DeduplicatedContact> {
        if (entries.isEmpty()) return emptyList()
        val rows = ArrayList<Row>()
        val byNameKey = HashMap<String, Row>()

        for ((name, phone) in entries) {
            val trimmedName = name.trim()
            val trimmedPhone = phone.trim()
            if (trimmedName.isEmpty() && trimmedPhone.isEmpty()) continue

            // Number-keyed placeholders must not collapse together under the 'Unknown' name.
            if (isPlaceholderName(trimmedName)) {
                if (trimmedPhone.isNotEmpty()) {
                    rows.add(Row(trimmedPhone).apply { addPhone(trimmedPhone) })
                }
                continue
            }

            val nameKey = nameKey(trimmedName)
            val row = byNameKey.getOrPut(nameKey) {
                Row(trimmedName).also { rows.add(it) }
            }
            row.addPhone(trimmedPhone)
        }
        return rows.map { it.toContact() }
    }

    /**
     * Trims, collapses whitespace runs and lowercases, so "  Ann   LEE " becomes "ann lee".
     */
    private fun nameKey(name: String): String =
        name.trim().replace(GAPS, " ").lowercase()

    private fun isPlaceholderName(name: String): Boolean {
        val n = name.trim()

        // A blank name counts as a placeholder, so a number with no name gets its own row titled
        // with that number.
        if (n.isEmpty()) return true

        if (n.lowercase() in PLACEHOLDER_NAMES) return true

        return isPlaceholderCallerName(n)
    }

    /**
     * A number with no digits, such as "***", is still kept, but it becomes primary only when the
     * row has no number with a digit.
     */
    private fun isPlaceholderNumber(phone: String): Boolean =
        phone.trim().none { it.isDigit() }

    private class Row(val displayName: String) {
        private val phones = ArrayList<String>()
        private val seenNumbers = HashSet<String>()
        fun addPhone(phone: String) {
            if (phone.isEmpty()) return
            // When the canonical key is blank, the raw text is the key, so such numbers are
            // deduplicated by exact spelling.
            val key = ContactKeyRules.canonicalKey(phone).ifBlank { phone }
            if (!seenNumbers.add(key)) return
            phones.add(phone)
        }

        fun toContact(): DeduplicatedContact {
            val primary = phones.firstOrNull { !isPlaceholderNumber(it) }
                ?: phones.firstOrNull()
                ?: ""
            if (primary.isEmpty()) {
                return DeduplicatedContact(displayName, "", emptyList())
            }
            // Numbers were deduplicated on add, so filtering by equality removes only the primary
            // and leaves the others in insertion order.
            val considered = phones.filter { it != primary }
            return DeduplicatedContact(displayName, primary, considered)
        }
    }
}
