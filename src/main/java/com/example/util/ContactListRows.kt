/*
 * Filters contact rows for display and merges rows judged to be the same person. visible walks the
 * rows once, skips rows that isBlankRow rejects, groups the rest by personKey, and keeps one row
 * per key. carriesAName depends on isNumberUsedAsName, which compares against the phone only when
 * the name has no letters.
 */
package com.example.util

import com.example.data.model.CallerEntity

/**
 * Which contact rows the app is willing to show the user, and collapsing two
 * rows for the same person into one.
 *
 * Note the difference between "no NAME" and "no NUMBER": neither alone means
 * the row is invalid. Only a row with neither a NAME nor a NUMBER carries
 * nothing worth showing.
 */
object ContactListRows {

    /**
     * Names that look like an actual name to a naive check but carry no real
     * information (English-only placeholders).
     */
    private val GENERIC_NAMES: Set<String> = setOf(
        "unknown",
        "unknown caller",
        "unknown number",
        "private number",
        "no name",
        "null",
    )

    /**
     * True if a stored contact name is really just the phone number as text
     * rather than a name.
     */
    fun isNumberUsedAsName(name: String?, phone: String): Boolean {
        if (name.isNullOrBlank()) return false
        val trimmed = name.trim()
        // A name like "+1 555-0100" has no letters and passes on to the phone comparison; a single
        // letter anywhere makes it count as a real name.
        val looksLikeDigits = trimmed.none { it.isLetter() }
        if (!looksLikeDigits) return false
        // With a blank phone there is nothing to compare against, so a letterless name still
        // counts as a name.
        if (phone.isBlank()) return false
        return PhoneNumberNormalizer.isSameNumber(trimmed, phone)
    }

    /**
     * True when [row] carries a real name: not blank, not a generic English
     * placeholder, and not just the phone number written as the name.
     */
    fun carriesAName(row: CallerEntity): Boolean {
        val trimmed = row.name.trim()
        if (trimmed.isEmpty()) return false
        // Lowercasing lets "Unknown" and "UNKNOWN" match, but only whole-name matches count, so
        // "unknown 2" still carries a name.
        if (trimmed.lowercase() in GENERIC_NAMES) return false
        if (isNumberUsedAsName(trimmed, row.phone)) return false
        return true
    }

    /**
     * True when [row]'s phone contains at least one digit.
     */
    fun carriesANumber(row: CallerEntity): Boolean = row.phone.any { it.isDigit() }

    /**
     * Drop a row only when it carries neither a NAME nor a NUMBER. Deliberately
     * checks the two independently: a no-name-but-has-a-number row is a
     * legitimate row shown as-is - only the absence of BOTH means there is
     * nothing to show.
     */
    fun isBlankRow(row: CallerEntity): Boolean = !carriesAName(row) && !carriesANumber(row)

    /**
     * Grouping key for "the same person" across duplicate rows: the canonical
     * phone key when there is one, otherwise the lower-cased name.
     */
    fun personKey(row: CallerEntity): String {
        val phoneKey = ContactPhoneKeys.canonicalKey(row.phone)
        // When the phone yields a blank key, rows with blank names all share the key "name:" and
        // collapse into one.
        if (phoneKey.isNotBlank()) return phoneKey
        return "name:${row.name.trim().lowercase()}"
    }

    /**
     * The rows a list should actually show: drops true blank rows (no name AND
     * no number) and collapses the same person to one row, preferring one that
     * carries a usable NAME (so the merge keeps a name where one exists instead
     * of a name-less duplicate). A number-only row is KEPT. Display-layer
     * only - the stored rows are untouched.
     */
    fun visible(rows: List<CallerEntity>): List<CallerEntity> {
        // Insertion order keeps each person at the position of their first row, even when a later
        // row replaces the stored winner.
        val byPerson = LinkedHashMap<String, CallerEntity>()
        for (row in rows) {
            if (isBlankRow(row)) continue
            val key = personKey(row)
            val existing = byPerson[key]
            val winner = when {
                existing == null -> row
                // Only a named row displaces a name-less one; between two named rows the earlier
                // stays, so rows A (no name), B (named), C (named) with one key yield B.
                carriesAName(row) && !carriesAName(existing) -> row
                else -> existing
            }
            byPerson[key] = winner
        }
        return byPerson.values.toList()
    }
}
