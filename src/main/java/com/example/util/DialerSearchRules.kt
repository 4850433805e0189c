/*
 * Matches contact names against dialer search text using case-insensitive substring and
 * word-prefix tests. containsFragment and startsWithWord trim and lowercase the query themselves,
 * while containsFragmentIn expects both strings already lowercased. The prefix test uses words to
 * find where each word in the name begins.
 */
package com.example.util

import java.util.Locale

/**
 * Pure, framework-free name matching rules for the dialer's contact search.
 * A contact name "contains" a query when the query is a substring of the name.
 */
object DialerSearchRules {

    /** The shortest query fragment that [containsFragmentIn] accepts. */
    const val MIN_FRAGMENT_LENGTH = 3

    /**
     * A run of separators counts as one break, so "Ann--Lee" splits into Ann and Lee.
     */
    private val WORD_SPLIT_REGEX = Regex("[\\s,._-]+")

    /** Name split at whitespace, commas, dots, underscores and hyphens; blank parts dropped. */
    fun words(name: String): List<String> = name.split(WORD_SPLIT_REGEX).filter { it.isNotBlank() }

    /** Does [name] contain [query] (both compared case-insensitively)? */
    fun containsFragment(name: String, query: String): Boolean {
        val needle = query.trim().lowercase()
        // The query is trimmed before the length check, so " ab " counts as two characters and is
        // rejected.
        return containsFragmentIn(name.lowercase(), needle)
    }

    /**
     * Form for callers that already hold the lowercased strings.
     * Fragments shorter than [MIN_FRAGMENT_LENGTH] are rejected outright.
     */
    fun containsFragmentIn(nameLower: String, queryLower: String): Boolean =
        queryLower.length >= MIN_FRAGMENT_LENGTH && nameLower.contains(queryLower)

    /** Does the name, or any of its words, start with [query] (case-insensitive)? */
    fun startsWithWord(name: String, query: String): Boolean {
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) return false
        val haystack = name.lowercase()
        // Words are taken from the lowercased name, so the query "lee" matches "Ann-Lee" through
        // its second word.
        return haystack.startsWith(needle) || words(haystack).any { it.startsWith(needle) }
    }
}
