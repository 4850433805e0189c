/*
 * Turns lists of companies into what the picker shows, turns a pick or a label into a saved
 * decision, and tests whether a caller name mentions a company. pickerFor reads suggestions when
 * the query is blank and search matches otherwise, deduplicating both by trimmed id. wordsFor and
 * patternsFor feed the two caller-name tests, the pattern test being the stricter one.
 */
package com.example.util

/**
 * BlockByCompanyPlan — pure decision logic for the "Block by company" feature.
 *
 * [pickerFor] turns the lists of companies into what the picker shows, and
 * [companyDecision] and [personalDecision] build what a pick saves.
 */
object BlockByCompanyPlan {

    /** Minimum length of a company name used as a pattern, and of a multi-word alias. */
    private const val MINIMUM_NAME_LENGTH = 5
    private const val MINIMUM_PHRASE_LENGTH = 8

    /** What the company picker shows. */
    sealed interface Picker {
        /** The list for the current query has not arrived yet. */
        object ListNotReached : Picker

        /** The list of suggestions for the number exists but is empty. */
        object NoCompanyForThisNumber : Picker

        /** The name being searched for matches no company. */
        object NoCompanyWithThatName : Picker

        /** Suggestions for the number, one per id, in the order given. */
        data class Suggested(val companies: List<Company>) : Picker

        /** Companies matching the name being searched for, one per id, in the order given. */
        data class Matches(val companies: List<Company>) : Picker
    }

    fun pickerFor(
        query: String,
        suggestions: List<Company>?,
        matches: List<Company>?
    ): Picker {
        // A query of only whitespace counts as empty, so the picker shows number suggestions
        // rather than search matches; each branch ignores the other list.
        if (query.trim().isEmpty()) {
            // Null means the list has not loaded, which differs from an empty list: empty gives
            // NoCompanyForThisNumber instead.
            if (suggestions == null) return Picker.ListNotReached
            // For example, ids "a", " a " and "" leave one company with id "a", so a list of only
            // blank ids also counts as empty.
            val suggested = oneOfEach(suggestions)
            if (suggested.isEmpty()) return Picker.NoCompanyForThisNumber
            return Picker.Suggested(suggested)
        }
        if (matches == null) return Picker.ListNotReached
        val searched = oneOfEach(matches)
        if (searched.isEmpty()) return Picker.NoCompanyWithThatName
        return Picker.Matches(searched)
    }

    /** What the person chose: a company, or that they block this number without one. */
    sealed interface Choice {
        data class Picked(val company: Company) : Choice
        object WithoutCompany : Choice
    }

    /**
     * A company a number can be blocked under.
     *
     * @property aliases other names the company is known under
     */
    data class Company(
        val id: String,
        val name: String,
        val country: String = "",
        val category: String = "",
        val aliases: List<String> = emptyList(),
    )

    /** What saving the choice means. `companyId`/`companyName` are set only for a business block. */
    data class Decision(
        val isBusiness: Boolean,
        val label: String?,
        val companyId: String?,
        val companyName: String?,
    )

    fun companyDecision(choice: Choice): Decision {
        /**
         * WithoutCompany yields no company, so the decision is still a business block but with
         * companyId and companyName null.
         */
        val company = (choice as? Choice.Picked)?.company
        val id = company?.id?.trim()?.takeIf { it.isNotEmpty() }
        val name = company?.name?.trim()?.takeIf { it.isNotEmpty() }
        /**
         * The name is dropped unless the id survived, so Company(id = " ", name = "Acme") saves
         * neither.
         */
        return Decision(
            isBusiness = true,
            label = null,
            companyId = id,
            companyName = if (id == null) null else name
        )
    }

    /**
     * A personal block never carries a company; a label of only spaces is saved as null.
     */
    fun personalDecision(label: String?): Decision =
        Decision(isBusiness = false, label = label?.trim()?.takeIf { it.isNotEmpty() }, companyId = null, companyName = null)

    /**
     * The words to look for in caller names: the company's name and its
     * aliases, trimmed and lowercased, keeping only those with a letter.
     */
    fun wordsFor(company: Company): List<String> {
        // The set keeps first-seen order and merges entries that differ only in case or
        // surrounding spaces, e.g. "Acme" and " ACME" give one word.
        val words = LinkedHashSet<String>()
        (listOf(company.name) + company.aliases).mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .filter { text -> text.any(Char::isLetter) }
            .forEach { text -> words.add(text.lowercase()) }
        return words.toList()
    }

    /** True when the caller name, ignoring case, contains one of the company's [wordsFor]. */
    fun carriesCompany(callerName: String, company: Company): Boolean {
        val title = callerName.trim().lowercase()
        if (title.isEmpty()) return false
        val words = wordsFor(company)
        if (words.isEmpty()) return false
        // Plain substring test with no minimum length, so a two-letter alias matches inside any
        // longer name containing those letters.
        return words.any { word -> title.contains(word) }
    }

    /**
     * The phrases that mark a caller name as belonging to a company: the name
     * itself when it has at least [MINIMUM_NAME_LENGTH] characters, and aliases
     * of at least [MINIMUM_PHRASE_LENGTH] characters that contain a space.
     * Each must contain a letter.
     */
    fun patternsFor(company: Company): List<String> {
        val patterns = LinkedHashSet<String>()
        val name = company.name.trim()
        // A name like "Acme" (4 characters) yields no pattern, while "Acme Energy" as an alias (11
        // characters, one space) does.
        if (name.length >= MINIMUM_NAME_LENGTH && name.any(Char::isLetter)) patterns.add(name)
        company.aliases.map { it.trim() }.forEach { alias ->
            if (
                alias.length >= MINIMUM_PHRASE_LENGTH &&
                alias.contains(' ') &&
                alias.any(Char::isLetter)
            ) patterns.add(alias)
        }
        return patterns.toList()
    }

    fun carriesCompanyPattern(callerName: String, company: Company): Boolean {
        val title = callerName.trim()
        if (title.isEmpty()) return false
        val patterns = patternsFor(company)
        if (patterns.isEmpty()) return false
        // Patterns keep their original case, so the comparison ignores case here instead of
        // lowercasing.
        return patterns.any { pattern -> title.contains(pattern, ignoreCase = true) }
    }

    /** One entry per non-blank id, in the order first seen; an id is trimmed of surrounding whitespace. */
    private fun oneOfEach(companies: List<Company>): List<Company> {
        val seen = HashSet<String>()
        return companies.mapNotNull { company ->
            val id = company.id.trim()
            // seen.add returns false for a repeated id, so the first company with that id wins;
            // the kept copy carries the trimmed id.
            if (id.isEmpty() || !seen.add(id)) null
            else company.copy(id = id)
        }
    }
}
