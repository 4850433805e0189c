/*
 * Matches a search query against names and phone digits, then merges call-history hits and contact
 * hits into one list of Person. merge adds call hits first, then only the contacts that reach the
 * query. Each hit is keyed by its canonical phone key, or by its lowercased real name when the
 * number has no key. A later hit with a known key merges into the earlier person in place: it
 * keeps the better name, the phone that reaches the query and the first contact found, and the
 * call counts are summed. Two key-to-index maps, local to one merge call, hold the positions.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import com.example.util.SmartSearchHelper

/**
 * The call log's **contact search**: joins call-history hits and contact hits into one
 * list of people.
 */
object CallLogContactSearch {

    /**
     * One person found by a search, with their contact where they have one.
     *
     * @property callCount Calls from this person among the call hits. Zero for a contact
     *  who never called.
     */
    data class Person(
        val key: String,
        val name: String,
        val phone: String,
        val contact: CallerEntity?,
        val callCount: Int
    ) {
        /**
         * This is true only once a contact hit has been merged into this person.
         */
        val isContact: Boolean get() = contact != null
        /**
         * Contact hits add zero calls, so a person found only among contacts reports false.
         */
        val hasCalls: Boolean get() = callCount > 0
    }

    /**
     * Placeholder names that stand for no person, so they are never taken as a real name
     * or used as a name key.
     */
    private val NO_NAMES: Set<String> = setOf(
        "unknown",
        "unknown caller",
        "unknown number",
        "unknown contact",
        "private number",
        "no name",
        "not available",
        "null"
    )

    /**
     * Null, blank and placeholder names are all rejected, compared after trimming and lowercasing;
     * for example, " Unknown Caller " becomes "unknown caller", which is in NO_NAMES, so the
     * result is false.
     */
    fun isRealName(name: String?): Boolean {
        val n = name?.trim().orEmpty()
        return n.isNotEmpty() && n.lowercase() !in NO_NAMES
    }

    /** Whether [name] contains the trimmed [query], ignoring case. */
    fun matchesName(query: String, name: String): Boolean {
        val q = query.trim()
        // An empty query matches nothing here. Without this check, contains("") would match every
        // name.
        if (q.isEmpty() || name.isEmpty()) return false
        return name.contains(q, ignoreCase = true)
    }

    /**
     * Whether the typed digits name this phone — by appearing inside its digits, or by
     * the canonical keys of both agreeing.
     *
     * Requires digits on both sides: a query of punctuation and a phone of digits have
     * nothing to contain in either direction.
     */
    fun matchesNumber(query: String, phone: String): Boolean {
        // Keeps only the digits, so "+1 (555)" becomes "1555".
        val q = query.trim().filter { it.isDigit() }
        if (q.isEmpty()) return false
        val p = phone.filter { it.isDigit() }
        if (p.isEmpty()) return false
        // Direct containment: the query "555" against the phone "+1 555-0100" gives "15550100",
        // which contains "555".
        if (p.contains(q)) return true

        // Otherwise compare the module's canonical phone keys, so differently formatted
        // forms of one number still match.
        val phoneKey = ContactKeyRules.canonicalKey(phone)
        // The key is built from the trimmed raw query, not from the digits-only q.
        val queryKey = ContactKeyRules.canonicalKey(query.trim())
        // Both keys must be non-empty, so two empty keys never count as a match.
        return phoneKey.isNotEmpty() && queryKey.isNotEmpty() &&
            (phoneKey == queryKey || p.contains(queryKey))
    }

    /** Whether either the name or the number reaches the query. */
    fun matchesEntry(query: String, name: String, phone: String): Boolean =
        matchesName(query, name) || matchesNumber(query, phone)

    /** The person a phone number belongs to, as a grouping key. */
    fun personKey(phone: String): String = ContactKeyRules.canonicalKey(phone)

    /** The same, by the person's name, where it is a real name; empty otherwise. */
    fun personNameKey(name: String): String =
        if (!isRealName(name)) "" else name.trim().lowercase()

    /**
     * Merges the call-history hits and the contact hits for one [query] into the people
     * to show, call hits first.
     *
     * Hits merge on the number key, and on the name key where no number key matched.
     */
    fun merge(
        query: String,
        calls: List<CallHit>,
        contacts: List<CallerEntity>
    ): List<Person> {
        val q = query.trim()
        val people = ArrayList<Person>()
        // Each map sends a key to an index in people; the phone key is looked up first, and the
        // name key only when that finds nothing.
        val seenByNumber = HashMap<String, Int>()
        val seenByName = HashMap<String, Int>()

        fun add(name: String, phone: String, contact: CallerEntity?, calls: Int) {
            val pk = personKey(phone)
            val nk = personNameKey(name)
            var at = -1
            if (pk.isNotEmpty()) at = seenByNumber[pk] ?: -1
            if (at < 0 && nk.isNotEmpty()) at = seenByName[nk] ?: -1

            // If both keys are empty, neither map records this person, so every such hit becomes a
            // separate entry.
            if (at < 0) {
                people += Person(
                    key = pk.ifEmpty { nk },
                    name = name,
                    phone = phone,
                    contact = contact,
                    callCount = calls
                )
                at = people.size - 1
            } else {
                // A merged person keeps the position where they were first seen, which keeps call
                // hits ahead of contact-only people.
                val held = people[at]
                // Keep the best of each — a real name, the number that reaches the
                // query, and whichever side has the contact — and add up the calls.
                people[at] = held.copy(
                    name = betterName(held.name, name),
                    phone = betterPhone(held.phone, phone, q),
                    contact = held.contact ?: contact,
                    callCount = held.callCount + calls
                )
            }
            // Both keys are recorded for this index. For example, a call from "Ann" at number A is
            // followed by a contact "Ann" at number B; the contact joins through the name key, and
            // then B's key also points here.
            if (pk.isNotEmpty()) seenByNumber[pk] = at
            if (nk.isNotEmpty()) seenByName[nk] = at
        }

        for (c in calls) add(c.name, c.phone, null, c.count)

        // With an empty query, no contact is filtered out, so every contact joins the list.
        for (c in contacts) {
            // A contact who does not reach the query is not part of the answer.
            if (q.isNotEmpty() && !reaches(q, c)) continue
            add(c.name, c.phone, c, 0)
        }

        return people
    }

    /** A real name outranks a placeholder; otherwise the held name stays. */
    private fun betterName(held: String, other: String): String =
        when {
            // A held real name wins even when the other name is also real.
            isRealName(held) -> held
            isRealName(other) -> other
            else -> held
        }

    /** The held number, unless only [other] reaches the query. */
    private fun betterPhone(held: String, other: String, q: String): String =
        when {
            // Without a query, nothing decides between the numbers, so the held one stays.
            q.isEmpty() -> held
            matchesNumber(q, held) -> held
            matchesNumber(q, other) -> other
            else -> held
        }

    /** Whether the contact's name or number reaches the query, or the smart search scores it. */
    private fun reaches(query: String, contact: CallerEntity): Boolean =
        matchesEntry(query, contact.name, contact.phone) ||
        SmartSearchHelper.scoreMatch(contact, query) > 0

    /**
     * A call-history hit, reduced to what the merge needs.
     *
     * @property count How many calls from this person the hit stands for.
     */
    data class CallHit(val name: String, val phone: String, val count: Int = 1)
}
