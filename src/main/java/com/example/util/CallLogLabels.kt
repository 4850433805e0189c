/*
 * Builds a cleaned, de-duplicated label list for a call row and splits it into visible pills and
 * an overflow count. cleanLabel normalises every raw value, and labelsFor collects personal tags
 * before the business tag. pillsFor and remainingCount both measure against PILLS_SHOWN, so the
 * pill count plus the badge count always equals the list size.
 */
package com.example.util

/**
 * The single source of truth for what a call's labels are, how many pills fit, and how the
 * overflow badge is counted.
 */
object CallLogLabels {
    /** The most tag pills a single row may show before the rest become an overflow badge. */
    const val PILLS_SHOWN = 3

    /**
     * Gather every label for a number as display names, personal tags first, then the business
     * status tag, de-duplicated case-insensitively.
     */
    fun labelsFor(personalTags: List<String>, businessStatusTag: String?): List<String> {
        // Insertion order is kept, so personal tags keep their order ahead of the business tag.
        val seen = LinkedHashMap<String, String>() // lowercased key -> display form
        fun add(raw: String?, skipUnknown: Boolean) {
            val cleanedLabel = cleanLabel(raw)
            if (cleanedLabel.isBlank()) return
            // "Unknown" is dropped only from personal tags; a business tag of "Unknown" is still
            // kept.
            if (skipUnknown && cleanedLabel.equals("Unknown", ignoreCase = true)) return
            val key = cleanedLabel.lowercase()
            // First occurrence wins.
            if (!seen.containsKey(key)) seen[key] = cleanedLabel
        }
        personalTags.forEach { add(it, skipUnknown = true) }
        add(businessStatusTag, skipUnknown = false)
        // Example: personal ["Tag: VIP", "#vip", "Unknown", "Friend"] and business "Unknown" give
        // ["VIP", "Friend", "Unknown"], with "#vip" folding into the earlier "VIP".
        return seen.values.toList()
    }

    /** The labels a row shows as pills. */
    fun pillsFor(labels: List<String>): List<String> = labels.take(PILLS_SHOWN)

    /** How many labels the overflow badge stands for, computed against [PILLS_SHOWN]. */
    fun remainingCount(labels: List<String>): Int = (labels.size - PILLS_SHOWN).coerceAtLeast(0)

    /**
     * Reduce a raw value to a display label: trims it, drops a leading "Tag:", "Tag :" or "tag-"
     * prefix and any leading '#'.
     */
    fun cleanLabel(raw: String?): String {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isBlank()) return ""
        return when {
            // Only a leading prefix is removed, and only before '#' is stripped, so "#Tag:x"
            // becomes "Tag:x".
            trimmed.startsWith("Tag:", ignoreCase = true) -> trimmed.substring(4).trim()
            // "Tag : Work" fails the "Tag:" test because of the space and lands here, giving
            // "Work".
            trimmed.startsWith("Tag :", ignoreCase = true) -> trimmed.substring(5).trim()
            trimmed.startsWith("tag-", ignoreCase = true) -> trimmed.substring(4).trim()
            else -> trimmed
        }.trimStart('#').trim()
    }
}
