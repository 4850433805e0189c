/*
 * Holds Android-free rules for paging message rows and deriving conversation keys. Every paging
 * function first normalizes the size through pageSize, so offsets, counts and last-page checks
 * agree for the same input. mergePages joins the loaded pages, and threadKey and chatKey build
 * comparison keys from addresses and names, with the phone tried before the name.
 */
package com.example.util

/**
 * Pure paging and conversation-key rules for messages, free of Android dependencies.
 */
object MessageChatRules {

    const val FIRST_PAGE = 0
    const val DEFAULT_PAGE_SIZE = 50
    const val MAX_PAGE_SIZE = 200

    /**
     * Clamps the size to 1..200, so 0 becomes 1 and 500 becomes 200; this also keeps the divisions
     * below from dividing by zero.
     */
    fun pageSize(requested: Int): Int = requested.coerceIn(1, MAX_PAGE_SIZE)

    /** Start offsets needed to load every row in pages of the normalized size. */
    fun pageOffsets(totalCount: Int, pageSize: Int = DEFAULT_PAGE_SIZE): List<Int> {
        val normalizedPageSize = pageSize(pageSize)
        if (totalCount <= 0) return emptyList()
        // For example, 120 rows in pages of 50 give lastPage = 119 / 50 = 2, so the offsets are 0,
        // 50 and 100.
        val lastPage = (totalCount - 1) / normalizedPageSize
        return (0..lastPage).map { it * normalizedPageSize }
    }

    fun pageCount(totalCount: Int, pageSize: Int = DEFAULT_PAGE_SIZE): Int {
        val normalizedPageSize = pageSize(pageSize)
        if (totalCount <= 0) return 0
        // Ceiling division: (120 + 49) / 50 = 3 pages.
        return (totalCount + normalizedPageSize - 1) / normalizedPageSize
    }

    /**
     * Only a short or empty page ends paging; a full page that happens to reach the end still
     * returns false.
     */
    fun isLastPage(offset: Int, pageSize: Int, rowsInPage: Int): Boolean =
        rowsInPage < pageSize(pageSize)

    /** Concatenate pages, dropping rows whose id was already seen. */
    fun <T> mergePages(pages: List<List<T>>, idOf: (T) -> Long): List<T> {
        // seen.add returns false for an id already met, so the first occurrence wins and row order
        // is kept.
        val seen = HashSet<Long>()
        val merged = ArrayList<T>()
        pages.forEach { page ->
            page.forEach { row ->
                if (seen.add(idOf(row))) merged.add(row)
            }
        }
        return merged
    }

    /** Text is sendable when it is neither null nor blank. */
    fun isSendable(text: String?): Boolean = !text.isNullOrBlank()

    /** Trimmed text, or an empty string when there is none. */
    fun outgoingText(text: String?): String = text?.trim().orEmpty()

    /**
     * Thread key for an address: addresses containing letters are reduced to
     * letters and digits and upper-cased; all others go through
     * [PhoneNumberNormalizer].
     */
    fun threadKey(address: String?): String {
        val raw = address?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        // For example, " ab-12 c " becomes "AB12C", while an address with no letters goes to
        // PhoneNumberNormalizer.
        return if (raw.any { it.isLetter() }) raw.replace(NOT_ALPHANUMERIC, "").uppercase()
        else PhoneNumberNormalizer.normalize(raw)
    }

    private val NOT_ALPHANUMERIC = Regex("[^A-Za-z0-9]")

    /**
     * Conversation key from the phone's thread key, falling back to the trimmed
     * name when the phone yields none.
     */
    fun chatKey(phone: String?, name: String?): String {
        val phoneKey = threadKey(phone)
        if (phoneKey.isNotBlank()) return phoneKey
        val cleanName = name?.trim().orEmpty()
        if (cleanName.isEmpty()) return ""
        // A name without letters, such as "123", is returned trimmed but otherwise unchanged.
        return if (cleanName.any { it.isLetter() }) cleanName.replace(NOT_ALPHANUMERIC, "").uppercase()
        else cleanName
    }

    /** Whether the loaded rows cover the total; no rows at all counts as complete. */
    fun isComplete(loadedCount: Int, totalCount: Int): Boolean = totalCount <= 0 || loadedCount >= totalCount
}
