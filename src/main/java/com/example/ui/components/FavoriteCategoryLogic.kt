/*
 * Decides which categories the favourite picker lists, files each favourite into exactly one of
 * them, and picks the colour and emoji shown for each. offeredCategories builds the picker's list
 * from the built-ins plus the user's own names, folded case-insensitively and optionally
 * reordered. categoryFor and tally take that list together with the saved answers, which
 * parseStringMap reads from JSON and which are keyed by a number's filing key or its digits. A
 * saved answer counts only while the list still offers it; otherwise a guess from the label is
 * used, or "Others". Nothing is stored between calls: each result depends only on the arguments
 * and the fixed tables.
 */
package com.example.ui.components

import com.example.data.model.ContactKeyRules
import com.example.util.SafeLog
import java.util.Locale
import org.json.JSONObject

// Pure decision logic for which categories the favourite picker offers and
// how favourites are filed into them.
object FavoriteCategoryLogic {

    // Categories that always exist out of the box, whether or not the user has
    // invented any of their own.
    val BASE_CATEGORIES = listOf("Personal", "Friends", "Family", "Relatives", "Work", "Helpers", "Others", FREQUENTLY_CONTACTED_CATEGORY)

    /**
     * The same constant is used in the built-in list, the default colour table and the emoji
     * lookup, so those three stay in step.
     */
    const val FREQUENTLY_CONTACTED_CATEGORY = "Frequently contacted"

    // The catch-all bucket a favourite falls into when its label points nowhere specific
    // and the user never corrected it.
    const val DEFAULT_CATEGORY = "Others"

    // Suggested accent colours for built-in categories, keyed by category name. A colour
    // the user recorded for a category always wins over these defaults.
    private val BUILT_IN_CATEGORY_COLORS = mapOf(
        FREQUENTLY_CONTACTED_CATEGORY to "#F76707",
    )

    // The suggested accent colour for a built-in category, or null when there is none.
    fun defaultColorHex(category: String): String? {
        // Trimming first lets " frequently contacted " still find its default colour.
        val cleanCategory = category.trim()
        if (cleanCategory.isBlank()) return null
        return BUILT_IN_CATEGORY_COLORS.entries.firstOrNull { suggestion ->
            suggestion.key.equals(cleanCategory, ignoreCase = true)
        }?.value
    }

    // Returns true for the default categories, matched case-insensitively.
    fun isBuiltIn(category: String): Boolean =
        BASE_CATEGORIES.any { it.equals(category.trim(), ignoreCase = true) }

    // Resolves one favourite to exactly one category, in priority order:
    //   1. a category the user answered or corrected for this number, as long as the picker
    //      still offers it,
    //   2. otherwise a category inferred from the number's display label, or "Others".
    fun categoryFor(
        phone: String,
        tag: String,
        savedCategories: Map<String, String>,
        offered: List<String>,
    ): String = offeredCategoryFor(savedCategoryFor(phone, savedCategories), offered)
        ?: categoryFromLabel(tag, DEFAULT_CATEGORY)

    // Counts how many of the given favourites landed in each category, starting every offered
    // category at zero so an empty bucket still shows up in the list rather than vanishing.
    fun <T> tally(
        favourites: List<T>,
        offered: List<String>,
        phoneOf: (T) -> String,
        tagOf: (T) -> String,
        savedCategories: Map<String, String>,
    ): Map<String, Int> = buildMap {
        // Seeding every offered name with zero means a category with no favourites still appears
        // in the result with a count of 0.
        offered.forEach { put(it, 0) }
        // A label guess such as "Work" is mapped to the list's spelling when it is offered; if it
        // is not offered, it is counted under its own name, so the map can hold keys beyond
        // `offered`.
        favourites.forEach { favourite ->
            val category = categoryFor(phoneOf(favourite), tagOf(favourite), savedCategories, offered)
                .let { offeredCategoryFor(it, offered) ?: it }
            // The `?: 0` covers those unseeded keys, which start counting at 1.
            put(category, (get(category) ?: 0) + 1)
        }
    }

    // Turns the input typed in the picker into the value to record. A missing, blank or
    // whitespace-only answer records nothing at all.
    fun answerFor(category: String?): String? = category?.trim()?.takeIf(String::isNotBlank)

    // The answer to record when the picker is dismissed: the chosen category if there is one,
    // otherwise the dismissed value, each trimmed and ignored when blank.
    fun answerForDismissal(chosen: String?, dismissed: String?): String? =
        answerFor(chosen) ?: answerFor(dismissed)

    // The folded, ordered list the picker offers: the built-ins plus custom categories,
    // de-duplicated case-insensitively. `order` re-sorts categories to that list's order but
    // never drops one it doesn't list — those follow the ordered ones in their original order.
    fun offeredCategories(
        customCategories: Collection<String>,
        order: List<String> = emptyList(),
    ): List<String> {
        // Built-ins come first, so a custom "family" takes the built-in spelling "Family" and is
        // then dropped as a duplicate. For custom [" Gym ", "gym"], the first is trimmed to "Gym"
        // and the second folds into it.
        val unique = (BASE_CATEGORIES + customCategories)
            .map(String::trim)
            .filter(String::isNotBlank)
            .fold(mutableListOf<String>()) { folded, category ->
                val shownName = foldedCategoryName(candidate = category, offered = folded)
                // foldedCategoryName already returns the earlier spelling when one matches, so
                // this check only lets through names not yet in the list.
                if (folded.none { item -> item.equals(shownName, ignoreCase = true) }) folded += shownName
                folded
            }
        if (order.isEmpty()) return unique
        // Ranks are keyed in lowercase. For order ["Work", "Gym"], "work" gets 0 and "gym" gets 1.
        val rank = order.map(String::trim).filter(String::isNotBlank)
            .withIndex().associate { (i, name) -> name.lowercase() to i }
        // Names not in `order` get rank.size plus their position, which is always above any listed
        // rank. With the ranks above, Work and Gym come first and the rest follow in their
        // original order.
        return unique.sortedBy { rank[it.lowercase()] ?: (rank.size + unique.indexOf(it)) }
    }

    // The offered spelling of a candidate category, or the trimmed candidate when none matches.
    fun foldedCategoryName(candidate: String, offered: List<String>): String =
        offeredCategoryFor(candidate, offered) ?: candidate.trim()

    // The first offered category matching the candidate case-insensitively after trimming,
    // or null when the candidate is empty or not offered.
    fun offeredCategoryFor(candidate: String, offered: List<String>): String? {
        val cleanCandidate = candidate.trim()
        // An empty candidate never matches, so a blank saved answer reads as "no answer" and not
        // as a category.
        if (cleanCandidate.isEmpty()) return null
        // The offered entries are trimmed as well, and the result keeps the list's own spelling.
        return offered.firstOrNull { it.trim().equals(cleanCandidate, ignoreCase = true) }
    }

    // The emoji shown on a category's group header, so sections read at a glance.
    // Matching is case-insensitive; anything unrecognised falls back to a generic tag.
    fun emojiFor(category: String): String = when (category.trim().lowercase()) {
        "family" -> "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67"
        "relatives" -> "\uD83D\uDC6A"
        "friends" -> "\uD83E\uDD1D"
        "personal" -> "\uD83D\uDC64"
        "work" -> "\uD83D\uDCBC"
        "helpers" -> "\uD83D\uDEE0\uFE0F"
        "frequently contacted" -> "\uD83D\uDCDE"
        "others" -> "\uD83D\uDCC1"
        else -> "\uD83C\uDFF7\uFE0F"
    }

    // The decision behind the star switch: turning it on always asks for a category,
    // turning it off asks nothing.
    fun favoriteToggleFor(wantsFavorite: Boolean): FavoriteToggle =
        if (wantsFavorite) FavoriteToggle.SWITCH_ON else FavoriteToggle.SWITCH_OFF

    /**
     * This is true only when wantsFavorite is true, because only SWITCH_ON asks for a category.
     */
    fun asksForCategory(wantsFavorite: Boolean): Boolean =
        favoriteToggleFor(wantsFavorite) == FavoriteToggle.SWITCH_ON

    // The accent hex for a category: a colour recorded under the exact name wins, else one
    // recorded under a case-insensitive match, else the built-in default where one exists, else none.
    fun resolveCategoryColor(category: String, categoryColors: Map<String, String>): String? {
        val cleanCategory = category.trim()
        if (cleanCategory.isBlank()) return null
        // A blank recorded value counts as missing at each step. For example, with {"work ":
        // "#111111"} and "Work", the exact lookup misses, the trimmed case-insensitive scan
        // returns "#111111", and the built-in default is never reached.
        return categoryColors[cleanCategory]
            ?.takeIf(String::isNotBlank)
            ?: categoryColors.entries
                .firstOrNull { (name, _) -> name.trim().lowercase() == cleanCategory.lowercase() }
                ?.value
                ?.takeIf(String::isNotBlank)
            ?: defaultColorHex(cleanCategory)
    }

    // Reads the saved category answers back out of their JSON string, tolerating a
    // blank or corrupt value by returning an empty map rather than throwing.
    fun parseStringMap(savedJson: String): Map<String, String> =
        if (savedJson.isBlank()) {
            emptyMap()
        } else {
            try {
                val root = JSONObject(savedJson)
                // Entries whose values are blank are left out, so callers never see an empty
                // answer.
                root.keys().asSequence().mapNotNull { key ->
                    root.optString(key, "")
                        .takeIf(String::isNotBlank)
                        ?.let { value -> key to value }
                }.toMap()
            } catch (e: Exception) {
                // JSONObject throws for malformed text or for text that is not a JSON object, such
                // as "[]". Either case gives an empty map.
                SafeLog.w("FavoriteCategoryPicker", "The saved category answers could not be read", e)
                emptyMap()
            }
        }

    // The single answer a favourite has on file: looked up by the number's filing key first,
    // falling back to its digits-only form. Blank when nothing is saved.
    fun savedCategoryFor(phone: String, savedCategories: Map<String, String>): String {
        val filingKey = filingKey(phone)
        // Looking up the filing key first means an answer filed under that key wins over one filed
        // under the plain digits.
        val exact = filingKey.takeIf(String::isNotBlank)?.let { key -> savedCategories[key] }?.takeIf(String::isNotBlank)
        if (exact != null) return exact
        // The digits-only fallback turns "+1 (555) 010-0199" into "15550100199". A number with no
        // digits returns "" without a second lookup.
        val digits = phone.filter(Char::isDigit).takeIf(String::isNotBlank) ?: return ""
        // Returning "" rather than null lets categoryFor pass the result straight to
        // offeredCategoryFor, which treats empty as no answer.
        return savedCategories[digits]?.takeIf(String::isNotBlank).orEmpty()
    }

    // Guesses a category from a label, as a first-time nudge rather than a hard rule.
    // It looks for common words, ignoring case. `fallback` defaults to an empty string,
    // so a caller can read it as "no recommendation" rather than a confident default.
    fun categoryFromLabel(label: String, fallback: String = ""): String {
        val lower = label.trim().lowercase()
        if (lower.isBlank()) return fallback
        // These are substring checks tested top to bottom, and the first hit wins. "Work home"
        // gives "Family" because "home" is checked before "work", and "office friend" gives
        // "Work". The label alone never yields "Friends", "Others" or "Frequently contacted";
        // those come only through `fallback`.
        return when {
            listOf("family", "home", "mom", "dad", "wife", "husband", "kid", "child").any(lower::contains) -> "Family"
            listOf("relative", "relation").any(lower::contains) -> "Relatives"
            listOf("work", "business", "office", "client", "lead", "vendor", "doctor", "colleague").any(lower::contains) -> "Work"
            // "friend" and "buddy" lead to "Personal", not "Friends".
            listOf("personal", "friend", "buddy", "bestie").any(lower::contains) -> "Personal"
            listOf("helper", "maid", "driver", "cook", "plumber", "electrician", "delivery", "security", "service", "repair").any(lower::contains) -> "Helpers"
            else -> fallback
        }
    }

    // See `ContactKeyRules`, where this format is defined.
    fun canonicalKey(phone: String): String = ContactKeyRules.canonicalKey(phone)

    // The key under which a number's category answer is filed.
    fun filingKey(phone: String): String = ContactKeyRules.filingKey(phone)

    // Several entries can carry the same number; only the first per filing key is kept, in
    // incoming order. Entries with a blank number are always kept.
    fun <T> dedupeByCanonicalPhone(items: List<T>, phoneOf: (T) -> String): List<T> {
        val seen = HashSet<String>()
        // The filter runs in list order, so the first item for a key stays in place. For later
        // items, `seen.add` returns false and they are dropped.
        return items.filter { item ->
            val phone = phoneOf(item).trim()
            // Because of the short circuit, a blank number is never added to `seen`, so any number
            // of blank entries survive. Trimming first makes " 123" and "123" share a key.
            phone.isBlank() || seen.add(filingKey(phone))
        }
    }

    // Reads the category-to-hex-colour map.
    fun parseCategoryColors(colorsJson: String): Map<String, String> = parseStringMap(colorsJson)

}
