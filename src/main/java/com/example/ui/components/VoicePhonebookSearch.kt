/*
 * Looks up phonebook contacts for spoken queries. load checks the read-contacts permission, reads
 * contacts on the IO dispatcher, removes duplicates by canonical phone key and caches the result
 * with its load time and permission flag. findMatches and findByNumber both go through load.
 * findMatches normalizes the transcript, lets match choose number or name matching, and if nothing
 * matches it forces one fresh read and matches again.
 */
package com.example.ui.components

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import com.example.util.FastCacheManager
import com.example.util.VoiceCallingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Phonebook search focused on live voice lookup.
 *
 * Reads the phonebook through the app's read-contacts permission, keeps a
 * short-lived snapshot and matches spoken queries against it locally.
 */
object VoicePhonebookSearch {
    const val PERMISSION_REASON =
        "Venom Voice Search needs permission to read your contacts before it can look up a name. Allow contacts access, then speak again."

    /**
     * Default cap for findMatches results.
     */
    const val MAX_RESULTS = 8

    /**
     * An empty Result covers both a blank query and no match; when permissionMissing is true,
     * contacts is always empty.
     */
    data class Result(
        val contacts: List<CallerEntity> = emptyList(),
        val permissionMissing: Boolean = false,
    )

    /**
     * A snapshot one minute old or older is reloaded on the next load call.
     */
    private const val SNAPSHOT_MAX_AGE_MS = 60_000L

    /**
     * Shared by all callers, and an empty snapshot is never served from cache, so an empty
     * phonebook is read again on every call.
     */
    @Volatile private var snapshot: List<CallerEntity> = emptyList()
    @Volatile private var snapshotLoadedAt = 0L
    /**
     * Set on every non-cached load: true when that read ran without the permission.
     */
    @Volatile private var permissionMissing = false

    suspend fun load(
        context: Context,
        forceRefresh: Boolean = false,
    ): List<CallerEntity> {
        // Example: loaded at t=0, a call at 59,999 ms reuses the snapshot, and a call at 60,000 ms
        // reloads it.
        val now = System.currentTimeMillis()
        if (!forceRefresh && snapshot.isNotEmpty() && now - snapshotLoadedAt < SNAPSHOT_MAX_AGE_MS) {
            return snapshot
        }

        val granted = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED

        // Without the permission the read yields an empty list, and that empty list still replaces
        // the snapshot below.
        val raw = if (!granted) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                FastCacheManager.getAllPhonebookContacts(context)
            }
        }

        // Dedupe by canonical key. Keep the entry that already has a real name
        // if possible, so the name-bearing copy wins.
        val byKey = LinkedHashMap<String, CallerEntity>()
        // Entries whose key is blank are dropped. For a given key, a later named entry replaces an
        // earlier unnamed one, but a named entry that came first is kept. LinkedHashMap keeps
        // first-seen order.
        for (entry in raw) {
            val key = ContactKeyRules.canonicalKey(entry.phone)
            if (key.isBlank()) continue
            val existing = byKey[key]
            if (existing == null || (existing.name.isBlank() && entry.name.isNotBlank())) {
                byKey[key] = entry
            }
        }

        val loaded = byKey.values.toList()
        snapshot = loaded
        permissionMissing = !granted
        snapshotLoadedAt = System.currentTimeMillis()
        return loaded
    }

    /**
     * Matches a transcript against the phonebook, returning up to [limit]
     * contacts. A query with at least three digits and no letters is treated
     * as a phone number; anything else is a name lookup.
     */
    suspend fun findMatches(
        context: Context,
        spoken: String,
        favouritePhones: Set<String> = emptySet(),
        limit: Int = MAX_RESULTS,
    ): Result {
        val query = VoiceCallingHelper.normalizeSpokenQuery(spoken)
        if (query.isBlank()) return Result()

        val contacts = load(context)
        // Checked before the emptiness test, because a denied read also returns an empty list.
        if (permissionMissing) return Result(permissionMissing = true)
        if (contacts.isEmpty()) return Result()

        val matches = match(contacts, query, favouritePhones, limit)
        // take is needed because the name path in match does not apply the limit.
        if (matches.isNotEmpty()) return Result(matches.take(limit))

        // Retry once with a fresh read of the phonebook.
        val retried = match(load(context, forceRefresh = true), query, favouritePhones, limit)
        // The forced reload also replaces the cached snapshot for later calls.
        return Result(retried.take(limit))
    }

    /** Resolves a single contact by its phone number. */
    suspend fun findByNumber(context: Context, rawNumber: String): CallerEntity? {
        val key = ContactKeyRules.canonicalKey(rawNumber)
        if (key.isBlank()) return null
        // Both sides go through canonicalKey, and the first hit in snapshot order is returned.
        return load(context).firstOrNull { ContactKeyRules.canonicalKey(it.phone) == key }
    }

    private fun match(
        contacts: List<CallerEntity>,
        query: String,
        favouritePhones: Set<String>,
        limit: Int,
    ): List<CallerEntity> {
        if (contacts.isEmpty()) return emptyList()

        // Example: "555 12" gives digits "55512" and has no letters, so it takes the number path.
        // "call 555" has letters, so it goes to the name path.
        val digits = query.filter(Char::isDigit)
        // Number lookup needs at least three digits and no letters.
        return if (digits.length >= 3 && query.none(Char::isLetter)) {
            matchByNumber(contacts, digits, limit)
        } else {
            matchByName(contacts, query, favouritePhones)
        }
    }

    private fun matchByNumber(
        contacts: List<CallerEntity>,
        digits: String,
        limit: Int,
    ): List<CallerEntity> {
        // Three tiers are tried in order: exact canonical key, then key prefix, then substring.
        // The first tier with any hits wins.
        val canonical = ContactKeyRules.canonicalKey(digits)
        val exact = contacts.filter { ContactKeyRules.canonicalKey(it.phone) == canonical }
        if (exact.isNotEmpty()) return exact.take(limit)

        // The prefix and substring tests use the raw digit string, not its canonical form.
        val prefix = contacts.filter { ContactKeyRules.canonicalKey(it.phone).startsWith(digits) }
        if (prefix.isNotEmpty()) return prefix.take(limit)

        return contacts.filter { ContactKeyRules.canonicalKey(it.phone).contains(digits) }.take(limit)
    }

    /**
     * Ranking and favourite handling come from the helper, and no limit is passed here.
     */
    private fun matchByName(
        contacts: List<CallerEntity>,
        query: String,
        favouritePhones: Set<String>,
    ): List<CallerEntity> = VoiceCallingHelper.findAllMatchingContacts(
        query,
        contacts,
        favouritePhones,
    )
}
