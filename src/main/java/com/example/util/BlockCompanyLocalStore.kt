/*
 * Keeps an on-phone copy of block-list companies in SharedPreferences, stored as one JSON array
 * per upper-case country plus a JSON list of known countries and a JSON queue of companies made
 * here. Each country is loaded into the in-memory rows map the first time bucketOf asks for it.
 * Reads mark matching rows as used now, and saves or merges trim the caps by evicting the least
 * recently used rows. The server sync adds rows through mergeFromMaster and markMasterChecked, and
 * drains the queue through companiesWaitingToBePushed then markPushed. One fair read/write lock
 * guards all of this shared state.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import com.example.util.BlockCompanyCatalogue.Company
import java.util.Locale
import java.util.concurrent.locks.ReentrantReadWriteLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's own copy of the company names used for spam blocking.
 *
 * Rows are kept per country in the given [preferences]. Companies made on this phone can be queued
 * until they are handed to the server's list (see [companiesWaitingToBePushed] and [markPushed]).
 *
 * Size is kept small:
 * - at most [maxRowsPerCountry] rows in a single country,
 * - at most [maxRowsInAll] in total.
 * The least recently used rows are removed first.
 *
 * An unreadable stored copy counts as empty; most write failures are only logged.
 */
class BlockCompanyLocalStore internal constructor(
    private val preferences: SharedPreferences,
    private val maxRowsPerCountry: Int = MAX_ROWS_PER_COUNTRY,
    private val maxRowsInAll: Int = MAX_ROWS_IN_ALL,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /**
     * One stored company, with the last time it was used.
     *
     * [madeOnThisPhone] tells a company made on this phone apart from one that came from the server's list.
     */
    private class Row(val company: Company, var lastUsedAt: Long, val madeOnThisPhone: Boolean)

    /**
     * Companies kept in memory, keyed by the upper-case country code, then by the company's
     * identifier (or a name-based key when the company has no identifier).
     */
    private val rows = HashMap<String, MutableMap<String, Row>>()

    /** The countries the saved copy is known to hold. */
    private val knownRegions = LinkedHashSet<String>()

    /** Companies made on this phone and not yet given to the server's list, keyed by [travelKeyOf]. */
    private val waitingToTravel = LinkedHashMap<String, Row>()

    // Fair mode gives waiting threads the lock roughly in arrival order. The read lock is taken
    // only by methods that touch knownRegions or waitingToTravel and never load a country, because
    // bucketOf mutates rows.
    private val lock = ReentrantReadWriteLock(true)
    private val readLock = lock.readLock()
    private val writeLock = lock.writeLock()

    // This runs inside the constructor, before any other method can reach this instance, so it
    // takes no lock. Country rows are not read here; they load lazily through bucketOf.
    init {
        for (country in readKnownRegions()) {
            knownRegions.add(country)
        }
        for ((key, row) in readWaitingToTravel()) {
            waitingToTravel[key] = row
        }
    }

    // --------------------------------------------------------------------------
    // Reading
    // --------------------------------------------------------------------------

    /**
     * Find saved companies whose name or a stored alternative name contains [query] (ignoring upper
     * and lower case). Reads no network.
     *
     * [country] limits the result to one country's rows; blank looks through every known country.
     * [limit] is the most rows returned and is never negative.
     */
    fun find(country: String, query: String, limit: Int): List<Company> {
        // For example, a query of "  ACME " becomes "acme". A blank query returns nothing and
        // takes no lock.
        val needle = query.trim().lowercase(Locale.ROOT)
        if (needle.isEmpty()) return emptyList()

        val found = mutableListOf<Company>()
        // One timestamp is shared by every match, so all rows found in one call get the same
        // lastUsedAt.
        val now = clock()
        // The write lock is needed because bucketOf may load a country and lastUsedAt is changed
        // in place. The new times stay in memory until that country is next written.
        writeLocked {
            for (region in regionsToLookIn(country)) {
                for (row in bucketOf(region).values) {
                    if (carriesTheText(row, needle)) {
                        found.add(row.company)
                        row.lastUsedAt = now
                    }
                }
            }
        }
        // All matches are collected and stamped before the cut. So with limit 2 and five matches,
        // all five count as used but only two are returned. A negative limit becomes 0 and gives
        // an empty list.
        return found.take(limit.coerceAtLeast(0))
    }

    /**
     * Find every saved company - in any country - whose alternative names include [phone] in its
     * canonical form ([BlockCompanyCatalogue.canonicalNumber]). Reads no network.
     *
     * [limit] is the most rows returned and is never negative.
     */
    fun findByPhone(phone: String, limit: Int): List<Company> {
        // An empty canonical form, for example from a blank phone string, returns nothing before
        // any lock is taken.
        val wanted = BlockCompanyCatalogue.canonicalNumber(phone)
        if (wanted.isEmpty()) return emptyList()

        val found = mutableListOf<Company>()
        val now = clock()
        // This walks only countries already in knownRegions, whereas find walks every known
        // country only when its country argument is blank.
        writeLocked {
            // Copied because bucketOf may add to knownRegions while it is being walked.
            for (region in knownRegions.toList()) {
                for (row in bucketOf(region).values) {
                    if (isCalledFrom(row, wanted)) {
                        found.add(row.company)
                        row.lastUsedAt = now
                    }
                }
            }
        }
        // As in find, every match gets lastUsedAt set, even those cut off by the limit.
        return found.take(limit.coerceAtLeast(0))
    }

    // --------------------------------------------------------------------------
    // Writing
    // --------------------------------------------------------------------------

    /**
     * Save [company] with trimmed fields, an upper-case country and distinct non-empty alternative
     * names. A row with the same name in that country is replaced.
     *
     * [queueForPush] marks the company as made on this phone and queues it for the server's list
     * (see [companiesWaitingToBePushed] / [markPushed]).
     *
     * Returns the stored company; one without an identifier is given its storage key as identifier.
     */
    fun save(company: Company, queueForPush: Boolean): Company {
        // The fields are normalised before locking, so the name-based key and the stored JSON use
        // the same trimmed, upper-case values that mergeFromMaster and readRow produce.
        val id = company.id.trim()
        val name = company.name.trim()
        val country = company.country.trim().uppercase(Locale.ROOT)
        val category = company.category.trim()
        // Trimming comes before dropping blanks and duplicates. So [" a", "a", " "] becomes ["a"].
        val aliases = company.aliases.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val stored = company.copy(id = id, name = name, country = country, category = category, aliases = aliases)

        return writeLocked {
            val bucket = bucketOf(stored.country)
            // Matching by name comes first. Saving "Acme" with id "" into a bucket that holds
            // "acme" under key "42" reuses key "42". With no such row, it falls back to the id, or
            // to "local:acme" when the id is blank.
            val key = keyFor(bucket, stored)
            val previous = bucket[key]
            // A blank id takes the key chosen above, so in the example the returned company gets
            // id "42", or "local:acme" when nothing matched.
            val normalised = if (stored.id.isBlank()) stored.copy(id = key) else stored
            // Once a row has been marked as made on this phone, it stays marked when it is saved
            // again without queueForPush.
            bucket[key] = Row(
                normalised, clock(),
                madeOnThisPhone = queueForPush || previous?.madeOnThisPhone == true,
            )
            // Eviction runs before the write, so the saved country reflects the capped map. The
            // row just saved has the newest time, so it is normally not the one evicted.
            evictLocked()
            persistCountryLocked(stored.country)
            // The queue is a separate map from rows, so eviction never removes a queued company.
            // It stays queued until markPushed.
            if (queueForPush) {
                // The queue is keyed by country and name, so saving the same name twice keeps one
                // queued entry, holding the latest fields.
                waitingToTravel[travelKeyOf(normalised)] = Row(normalised, clock(), madeOnThisPhone = true)
                persistWaitingToTravelLocked()
            }
            normalised
        }
    }

    /**
     * Take [companies] from the server's list into the saved copy. A non-blank [country] is used
     * instead of each company's own country. The rows are marked as not made on this phone.
     */
    fun mergeFromMaster(country: String, companies: List<Company>) {
        // An empty list returns early, so no country is written and no lock is taken.
        if (companies.isEmpty()) return

        val now = clock()
        writeLocked {
            for (company in companies) {
                // The given country wins over the one the company carries.
                val region = country.takeIf { it.isNotBlank() }?.trim()?.uppercase(Locale.ROOT)
                    ?: company.country.trim().uppercase(Locale.ROOT)
                // With a blank country argument and a company that has no country, the company is
                // skipped.
                if (region.isEmpty()) continue
                val taken = company.copy(
                    id = company.id.trim(),
                    name = company.name.trim(),
                    country = region,
                    category = company.category.trim(),
                    aliases = company.aliases.map { it.trim() }.filter { it.isNotEmpty() }.distinct(),
                )
                // A nameless company is skipped. Otherwise every nameless company would share the
                // key "local:" through keyFor.
                if (taken.name.isEmpty()) continue
                val bucket = bucketOf(region)
                // A server row replaces a same-named local row under that row's key and clears its
                // made-on-this-phone mark. Any queued copy is left as it is.
                bucket[keyFor(bucket, taken)] = Row(taken, now, madeOnThisPhone = false)
            }
            // After eviction, the write-back below covers every loaded country, not only those
            // this merge touched.
            evictLocked()
            // Write back every country held in memory.
            for (region in rows.keys.toList()) persistCountryLocked(region)
        }
    }

    /**
     * Note that the server's list has been checked for [country] now (even when it held no companies
     * for it).
     */
    fun markMasterChecked(country: String) {
        // For example, " gb" is stored under the key "master_checked_GB".
        val region = country.trim().uppercase(Locale.ROOT)
        if (region.isEmpty()) return
        writeLocked {
            knownRegions.add(region)
            persistKnownRegionsLocked()
            // commit() writes synchronously, so masterCheckedAt sees the new time on disk before
            // this returns. The country list itself is written with apply().
            preferences.edit().putLong(masterCheckedKey(region), clock()).commit()
        }
    }

    /**
     * Whether the server's list has been checked for [country]. A blank [country] asks whether any
     * known country has been checked.
     */
    fun isRegionKnownToTheMaster(country: String): Boolean {
        val region = country.trim().uppercase(Locale.ROOT)
        if (region.isEmpty()) {
            // The countries are copied under the read lock. The preference reads then run outside
            // it, since masterCheckedAt takes no lock.
            return readLocked { knownRegions.toList() }.any { masterCheckedAt(it) > 0 }
        }
        return masterCheckedAt(region) > 0
    }

    /**
     * Whether [country]'s copy already holds a company with [name] that came from the server's list
     * (not made on this phone).
     */
    fun isKnownToTheMaster(country: String, name: String): Boolean {
        val region = country.trim().uppercase(Locale.ROOT)
        val canonical = canonicalName(name)
        if (region.isEmpty() || canonical.isEmpty()) return false
        // The write lock is needed because bucketOf may load the country. Names are compared after
        // trim and lowercase, so " ACME" matches "acme".
        return writeLocked {
            val row = bucketOf(region).values.firstOrNull { canonicalName(it.company.name) == canonical }
            row != null && !row.madeOnThisPhone
        }
    }

    // --------------------------------------------------------------------------
    // What is known
    // --------------------------------------------------------------------------

    /** The time (epoch milliseconds) the server's list was last checked for [country]; 0 if never. */
    fun masterCheckedAt(country: String): Long {
        val region = country.trim().uppercase(Locale.ROOT)
        if (region.isEmpty()) return 0
        // A read that throws is treated as never checked, so isRegionKnownToTheMaster reports
        // false rather than failing.
        return try {
            preferences.getLong(masterCheckedKey(region), 0L)
        } catch (e: Exception) {
            0
        }
    }

    /** The countries that have saved data. */
    fun countries(): List<String> = readLocked { knownRegions.toList() }

    /** The number of rows saved for [country]. */
    fun rowCount(country: String): Int {
        val region = country.trim().uppercase(Locale.ROOT)
        // A blank country upper-cases to "", and bucketOf then loads and registers it like any
        // other key.
        return writeLocked { bucketOf(region).size }
    }

    // --------------------------------------------------------------------------
    // Waiting to be put onto the server's list
    // --------------------------------------------------------------------------

    /** Companies made on this phone that are not yet posted to the server's list. */
    fun companiesWaitingToBePushed(): List<Company> = readLocked { waitingToTravel.values.map { it.company } }

    /** Remove [companies] from the waiting list. */
    fun markPushed(companies: List<Company>) {
        // An empty list returns before the lock, so nothing is rewritten.
        if (companies.isEmpty()) return
        writeLocked {
            // Removal goes by country and name only. A pushed company whose id or aliases changed
            // still clears its queued entry, and unknown companies are ignored.
            for (company in companies) waitingToTravel.remove(travelKeyOf(company))
            persistWaitingToTravelLocked()
        }
    }

    // --------------------------------------------------------------------------
    // The record of the sync runs
    // --------------------------------------------------------------------------

    /** The time the company sync last ran, in epoch milliseconds; 0 if never. */
    fun lastSyncRunAt(): Long {
        // A stored value of the wrong type or any other failure to read is reported as 0, meaning
        // never run.
        return try {
            preferences.getLong(KEY_LAST_SYNC_AT, 0L)
        } catch (e: Exception) {
            0L
        }
    }

    /** Remember that the company sync just ran, with its [outcome]. */
    fun recordSyncRun(outcome: String) {
        // A failure is only logged. The caller cannot tell whether the run was recorded, and a
        // false return from commit() is not checked.
        try {
            preferences.edit()
                // commit() rather than apply(), so the record is written before this returns.
                .putLong(KEY_LAST_SYNC_AT, clock())
                .putString(KEY_LAST_SYNC_OUTCOME, outcome)
                .commit()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The record of the weekly company sync could not be kept")
        }
    }

    /** The outcome recorded by the last sync run; blank if none. */
    fun lastSyncOutcome(): String {
        // A missing key returns the default "", and a thrown error also gives "".
        return try {
            preferences.getString(KEY_LAST_SYNC_OUTCOME, "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    // --------------------------------------------------------------------------
    // Internals
    // --------------------------------------------------------------------------

    /** The rows for [country], loading that country's stored copy the first time it is asked for. */
    private fun bucketOf(country: String): MutableMap<String, Row> {
        // Called only while the write lock is held.
        rows[country]?.let { return it }
        // A country whose stored copy is missing or unreadable gets an empty map. That map is
        // cached, so the stored copy is not read again during this instance's life.
        val loaded = readCountry(country)
        rows[country] = loaded
        // Any country asked for, even one with no stored rows, joins knownRegions. The list is
        // written only when the add is new.
        if (knownRegions.add(country)) persistKnownRegionsLocked()
        return loaded
    }

    /** The countries a search should look at: the one given, or every known country. */
    private fun regionsToLookIn(country: String): List<String> {
        // This reads knownRegions without locking. Its callers already hold the write lock.
        val region = country.trim().uppercase(Locale.ROOT)
        if (region.isNotEmpty()) return listOf(region)
        return knownRegions.toList()
    }

    /**
     * The key a company is stored under inside [bucket].
     *
     * A row with the same name keeps its key; otherwise the company's identifier is used, or a
     * name-based local key when it has none.
     */
    private fun keyFor(bucket: Map<String, Row>, company: Company): String {
        val canonical = canonicalName(company.name)
        // The first matching entry wins. Lookup is linear in the bucket size, which is at most
        // maxRowsPerCountry after eviction.
        bucket.entries.firstOrNull { canonicalName(it.value.company.name) == canonical }?.let { return it.key }
        // For example, an empty id with name "Acme" gives "local:acme".
        return company.id.ifBlank { LOCAL_KEY_PREFIX + canonical }
    }

    /** Whether [row]'s name or alternative name contains [needle] (lowercased). */
    private fun carriesTheText(row: Row, needle: String): Boolean {
        // Both sides are lowercased with Locale.ROOT, so results do not depend on the phone's
        // language settings.
        if (row.company.name.lowercase(Locale.ROOT).contains(needle)) return true
        return row.company.aliases.any { it.lowercase(Locale.ROOT).contains(needle) }
    }

    /** Whether [row] has an alternative name whose canonical form is [wanted]. */
    private fun isCalledFrom(row: Row, wanted: String): Boolean {
        // Each alias is put through canonicalNumber, so a number stored in any formatting matches
        // if it reduces to the same form.
        return row.company.aliases.any { BlockCompanyCatalogue.canonicalNumber(it) == wanted }
    }

    /**
     * Drops rows past the caps: first enough to fit each country's limit, then - one at a time,
     * least recently used first - across every country, until at most [maxRowsInAll] rows are
     * held. The countries that lost a row are written back.
     */
    private fun evictLocked() {
        // This records countries that lost rows, so only those are written back.
        val shrunk = LinkedHashSet<String>()
        for ((country, bucket) in rows) {
            // Each pass scans the whole bucket for the smallest lastUsedAt. Rows read without a
            // stored time have 0 and go first. A bucket of 502 with a cap of 500 loses its two
            // oldest rows.
            while (bucket.size > maxRowsPerCountry) {
                val lastUsedFirst = bucket.entries.minByOrNull { it.value.lastUsedAt } ?: break
                bucket.remove(lastUsedFirst.key)
                shrunk.add(country)
            }
        }
        // This applies only after every country is within its own cap. For example, three full
        // countries of 500 plus one of 10 give 1510 rows, so the 10 oldest rows across all
        // countries are removed one by one.
        while (totalRowsLocked() > maxRowsInAll) {
            var leastRecentlyUsed: Long = Long.MAX_VALUE
            var leastRecentlyUsedKey: String? = null
            var leastRecentlyUsedCountry: String? = null
            for ((country, bucket) in rows) {
                for ((key, row) in bucket) {
                    // The comparison is strict, so among equal times the first one met in the
                    // map's iteration order is removed.
                    if (row.lastUsedAt < leastRecentlyUsed) {
                        leastRecentlyUsed = row.lastUsedAt
                        leastRecentlyUsedKey = key
                        leastRecentlyUsedCountry = country
                    }
                }
            }
            // The loop stops when no row was found, for example if rows is empty while a negative
            // cap keeps the condition true.
            val key = leastRecentlyUsedKey ?: break
            val country = leastRecentlyUsedCountry ?: break
            rows[country]?.remove(key)
            shrunk.add(country)
        }
        // These writes use apply(), so the evicted state is in preferences memory at once and
        // reaches disk later.
        for (country in shrunk) persistCountryLocked(country)
    }

    /** The rows held in memory across every country. */
    private fun totalRowsLocked(): Int = rows.values.sumOf { it.size }

    /**
     * A country's saved rows as a key -> row map. A stored row lacking its name is left out.
     *
     * Read tolerantly: an unreadable stored record counts as no rows held for that country, never a
     * throw. The key is the row's identifier when it has one, else the name-based local key.
     */
    private fun readCountry(country: String): MutableMap<String, Row> {
        val loaded = mutableMapOf<String, Row>()
        val raw = try {
            preferences.getString(countryKey(country), null)
        } catch (e: Exception) {
            null
        }
        if (raw.isNullOrBlank()) return loaded
        // A string that is not a JSON array yields no rows. Entries that are not objects give null
        // from optJSONObject and are skipped by readRow.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return loaded
        for (i in 0 until array.length()) {
            // Rows that share a key, such as two with the same blank-id name, collapse into one,
            // and the later entry in the array wins.
            readRow(array.optJSONObject(i))?.let { row ->
                val key = row.company.id.ifBlank { LOCAL_KEY_PREFIX + canonicalName(row.company.name) }
                loaded[key] = row
            }
        }
        return loaded
    }

    /** Write [country]'s rows back to the store from the current in-memory map. */
    private fun persistCountryLocked(country: String) {
        // A country that was never loaded has no map and is not written, so its stored copy is
        // left untouched.
        val bucket = rows[country] ?: return
        val array = JSONArray()
        for (row in bucket.values) array.put(toJson(row))
        try {
            // apply() queues the disk write, so a failure to reach disk is not reported here.
            preferences.edit().putString(countryKey(country), array.toString()).apply()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The copy of the company list could not be written")
        }
    }

    // The list of countries that have saved data.

    /**
     * The countries in the stored list, upper-cased, with blank and repeated ones left out.
     *
     * Read tolerantly: an unreadable stored list counts as no countries, never a throw.
     */
    private fun readKnownRegions(): List<String> {
        val raw = try {
            preferences.getString(KEY_REGIONS, null)
        } catch (e: Exception) {
            null
        }
        if (raw.isNullOrBlank()) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()

        val regions = mutableListOf<String>()
        for (i in 0 until array.length()) {
            // Entries are upper-cased before the duplicate check, so "gb" and "GB" count as one
            // country.
            val region = array.optString(i).trim().uppercase(Locale.ROOT)
            if (region.isNotEmpty() && !regions.contains(region)) regions.add(region)
        }
        return regions
    }

    /** Write the known countries back to the store. */
    private fun persistKnownRegionsLocked() {
        val array = JSONArray()
        for (region in knownRegions) array.put(region)
        try {
            // The country list is written whole each time, in insertion order.
            preferences.edit().putString(KEY_REGIONS, array.toString()).apply()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The list of countries could not be written")
        }
    }

    // The list of companies waiting to be posted to the server's list.

    /**
     * Companies made on this phone still due to be posted to the server's list, keyed the same way
     * [save] would key them.
     *
     * Read tolerantly: a bad stored record counts as nothing waiting, never a throw.
     */
    private fun readWaitingToTravel(): Map<String, Row> {
        val loaded = mutableMapOf<String, Row>()
        val raw = try {
            preferences.getString(KEY_WAITING, null)
        } catch (e: Exception) {
            null
        }
        if (raw.isNullOrBlank()) return loaded
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return loaded
        for (i in 0 until array.length()) {
            // If two stored entries share a country and name, the later one wins. This matches how
            // save overwrites the queue.
            readRow(array.optJSONObject(i))?.let { loaded[travelKeyOf(it.company)] = it }
        }
        return loaded
    }

    /** Write the waiting list back to the store. */
    private fun persistWaitingToTravelLocked() {
        val array = JSONArray()
        for (row in waitingToTravel.values) array.put(toJson(row))
        try {
            // commit() is used and its result is checked, so a queued company that could not be
            // written is logged rather than silently lost from disk.
            if (!preferences.edit().putString(KEY_WAITING, array.toString()).commit()) {
                SafeLog.w(TAG, "The companies that are waiting to travel could not be written")
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The companies that are waiting to travel could not be written")
        }
    }

    // Row <-> JSON

    private fun toJson(row: Row): JSONObject = JSONObject().apply {
        put("id", row.company.id)
        put("name", row.company.name)
        put("country", row.company.country)
        put("category", row.company.category)
        val aliases = JSONArray()
        for (alias in row.company.aliases) aliases.put(alias)
        put("aliases", aliases)
        // lastUsedAt and local are stored with each row, so use order and origin survive a
        // restart.
        put("lastUsedAt", row.lastUsedAt)
        put("local", row.madeOnThisPhone)
    }

    /** Null when [raw] is null or has no name (a bad piece never poisons the rest). */
    private fun readRow(raw: JSONObject?): Row? {
        // Missing fields fall back to the defaults of the opt* calls. id, country and category
        // become "", and a row without a stored lastUsedAt has 0 and is the first to be evicted.
        var loaded: Row? = null
        if (raw != null) {
            val name = raw.optString("name").trim()
            if (name.isNotEmpty()) {
                val aliases = mutableListOf<String>()
                raw.optJSONArray("aliases")?.let { array ->
                    for (i in 0 until array.length()) {
                        val alias = array.optString(i).trim()
                        if (alias.isNotEmpty() && !aliases.contains(alias)) aliases.add(alias)
                    }
                }
                val company = Company(
                    id = raw.optString("id").trim(),
                    name = name,
                    country = raw.optString("country").trim().uppercase(Locale.ROOT),
                    category = raw.optString("category").trim(),
                    aliases = aliases,
                )
                // A missing "local" flag reads as false, so such a row counts as coming from the
                // server's list.
                loaded = Row(company, raw.optLong("lastUsedAt", 0L), raw.optBoolean("local", false))
            }
        }
        return loaded
    }

    /** A company name trimmed and lowercased, for comparing names. */
    private fun canonicalName(name: String): String = name.trim().lowercase(Locale.ROOT)

    /** The waiting-list key of [company]: its upper-case country and canonical name. */
    private fun travelKeyOf(company: Company): String =
        company.country.trim().uppercase(Locale.ROOT) + "|" + canonicalName(company.name)

    companion object {
        // Per-country and per-check keys are built by the helpers below by adding the upper-case
        // country code, for example "catalogue_GB".
        private const val TAG = "BlockCompanyLocalStore"

        /** The encrypted storage area holding the saved copy. */
        const val LOCAL_STORE_FILE = "whocaller_block_company_catalogue"

        /** At most this many saved rows in one country. */
        const val MAX_ROWS_PER_COUNTRY = 500

        /** And at most this many saved in total across every country. */
        const val MAX_ROWS_IN_ALL = 1500

        /** Prefix of a name-based local key (used for a company that carries no identifier). */
        const val LOCAL_KEY_PREFIX = "local:"

        private const val KEY_REGIONS = "regions"
        private const val KEY_WAITING = "waiting_to_travel"
        private const val KEY_LAST_SYNC_AT = "last_sync_at"
        private const val KEY_LAST_SYNC_OUTCOME = "last_sync_outcome"

        /** A store on the encrypted storage area of [context]'s application. */
        fun forContext(context: Context): BlockCompanyLocalStore {
            // applicationContext is used so that the store does not hold on to a shorter-lived
            // Activity or Service context.
            val preferences = SecurePreferencesVault.getEncryptedPrefs(
                context.applicationContext, LOCAL_STORE_FILE
            )
            return BlockCompanyLocalStore(preferences)
        }

        /** The storage key of a country's saved rows. */
        private fun countryKey(country: String): String = "catalogue_$country"

        /** The storage key of the time a country's list was last checked. */
        private fun masterCheckedKey(country: String): String = "master_checked_$country"
    }

    // ----- Locking helpers -----

    private inline fun <T> readLocked(block: () -> T): T {
        // The lock is released in finally, so an exception thrown inside the block still unlocks
        // it.
        readLock.lock()
        try {
            return block()
        } finally {
            readLock.unlock()
        }
    }

    private inline fun <T> writeLocked(block: () -> T): T {
        // This write lock is reentrant. A locked section can call helpers such as bucketOf or
        // persistKnownRegionsLocked, but none of them lock again themselves.
        writeLock.lock()
        try {
            return block()
        } finally {
            writeLock.unlock()
        }
    }
}
