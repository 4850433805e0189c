/*
 * Room data-access interface for the callers table. Most public methods take a raw phone, and
 * sometimes its cleaned and last-10 forms, and reduce them with canonicalKeyOf. When that key is
 * empty they return early with nothing, false, null, 0 or -1; otherwise they pass it to a matching
 * ...OnCanonicalKey query that compares phone by exact equality. Insert paths rewrite the entity's
 * phone to the same key, so stored rows and lookups agree. Favourite and tag changes are written
 * locally first and then handed to LocalFirstSyncQueue. Ratings are rebuilt from phone_comments by
 * paging review ids and running one aggregate update per phone.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.data.model.CallerEntity
import com.example.data.model.CallerKeyMerge
import com.example.data.sync.LocalFirstSyncQueue
import com.example.data.sync.PendingWork
import com.example.data.sync.PendingWorkKind
import com.example.util.PhoneNumberNormalizer
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** Matches every character other than a digit or `+`. */
private val CLEAN_PHONE_REGEX = Regex("[^\\d+]")

/** Matches every character other than an ASCII digit. */
private val DIGITS_ONLY_REGEX = Regex("[^0-9]")

/** The canonical caller key for [primary], falling back to [fallback]. */
internal fun canonicalKeyOf(primary: String, fallback: String = ""): String =
    CallerKeyMerge.canonicalKey(primary, fallback)

@Dao
interface CallerDao {

    /**
     * Keyset paging over phone keys: pass the last phone of the previous page to get the next
     * pageSize phones in ascending order. The comparison is strict, so no phone repeats across
     * pages, and an empty list marks the end.
     */
    @Query("SELECT phone FROM callers WHERE phone > :afterPhone ORDER BY phone ASC LIMIT :pageSize")
    suspend fun callerPhonesAfter(afterPhone: String, pageSize: Int): List<String>

    /**
     * Keeps a row if its name is not a generic placeholder or if any user signal exists: contact,
     * favourite, tag, nonzero rating, blocked, spam, notes or spam comments. A NULL name makes the
     * name test NULL rather than true, so such rows appear only through another signal. Results
     * are sorted by name and capped at MAX_CALLERS_LIMIT.
     */
    @Query("SELECT * FROM callers WHERE LOWER(TRIM(name)) NOT IN ('unknown', 'unknown caller', 'unknown number', 'private number', 'no name', 'null') OR isContact = 1 OR isFavorite = 1 OR tag IS NOT NULL OR CAST(rating AS REAL) != 0 OR isBlocked = 1 OR isSpam = 1 OR notes IS NOT NULL OR spamComments IS NOT NULL ORDER BY name ASC LIMIT $MAX_CALLERS_LIMIT")
    fun getAllCallers(): Flow<List<CallerEntity>>

    /**
     * One-shot read with the same filter, order and cap as getAllCallers.
     */
    @Query("SELECT * FROM callers WHERE LOWER(TRIM(name)) NOT IN ('unknown', 'unknown caller', 'unknown number', 'private number', 'no name', 'null') OR isContact = 1 OR isFavorite = 1 OR tag IS NOT NULL OR CAST(rating AS REAL) != 0 OR isBlocked = 1 OR isSpam = 1 OR notes IS NOT NULL OR spamComments IS NOT NULL ORDER BY name ASC LIMIT $MAX_CALLERS_LIMIT")
    suspend fun getAllCallersList(): List<CallerEntity>

    /**
     * Notes made only of whitespace do not count, so those rows are left out.
     */
    @Query("SELECT * FROM callers WHERE notes IS NOT NULL AND TRIM(notes) != '' ORDER BY name ASC LIMIT $MAX_CALLERS_LIMIT")
    fun getAllCallersWithNotes(): Flow<List<CallerEntity>>

    /**
     * Unlike getAllCallers, the name test is joined with AND, so a contact saved under a generic
     * name is excluded. The newest call comes first, and results are capped at MAX_CONTACTS_LIMIT.
     */
    @Query("SELECT * FROM callers WHERE LOWER(TRIM(name)) NOT IN ('unknown', 'unknown caller', 'unknown number', 'private number', 'no name', 'null') AND isContact = 1 ORDER BY lastCalled DESC LIMIT $MAX_CONTACTS_LIMIT")
    fun getContacts(): Flow<List<CallerEntity>>

    /**
     * Unbounded list in the user's chosen favourite order.
     */
    @Query("SELECT * FROM callers WHERE isFavorite = 1 ORDER BY favoriteOrder ASC")
    fun getFavoriteCallers(): Flow<List<CallerEntity>>

    suspend fun setFavoriteStatusAcrossVariants(existingPhone: String, phone: String, cleanPhone: String, last10: String, isFavorite: Boolean) {
        // The key is built from phone first and existingPhone second. Only the row whose phone
        // equals that key changes, and nothing is written when the key is empty.
        val canonicalKey = canonicalKeyOf(phone, existingPhone).ifEmpty { return }
        setFavoriteStatusAcrossVariantsOnCanonicalKey(canonicalKey, isFavorite)
    }

    /**
     * Uses the same value for existingPhone and phone.
     */
    suspend fun setFavoriteStatusAcrossVariants(phone: String, cleanPhone: String, last10: String, isFavorite: Boolean) =
        setFavoriteStatusAcrossVariants(phone, phone, cleanPhone, last10, isFavorite)

    /**
     * Derives the cleaned form with CLEAN_PHONE_REGEX and the last-10 form with
     * PhoneNumberNormalizer, then delegates.
     */
    suspend fun setFavoriteStatusAcrossVariants(phone: String, isFavorite: Boolean) =
        setFavoriteStatusAcrossVariants(phone, phone,
            CLEAN_PHONE_REGEX.replace(phone, ""),
            PhoneNumberNormalizer.normalize(phone),
            isFavorite)

    /**
     * Matches one row by exact equality on phone, so callers must pass an already canonical key.
     */
    @Query("UPDATE callers SET isFavorite = :isFavorite WHERE phone = :canonicalKey")
    suspend fun setFavoriteStatusAcrossVariantsOnCanonicalKey(canonicalKey: String, isFavorite: Boolean)

    // Updates an existing row for the person, or creates one under the canonical key,
    // then queues the choice for the account.
    suspend fun setFavoriteForPerson(
        phone: String,
        cleanPhone: String,
        last10: String,
        isFavorite: Boolean,
        resolvedName: String,
    ): Boolean {
        // An empty key returns false before any read, write or sync work.
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return false }
        // The lookup derives the same key from phone and cleanPhone.
        val existing = getCallerByPhone(phone, cleanPhone, last10)
        if (existing != null) {
            // Passes existing.phone as existingPhone and cleanPhone as phone, so the key here is
            // canonicalKeyOf(cleanPhone, existing.phone).
            setFavoriteStatusAcrossVariants(
                existing.phone,
                cleanPhone,
                cleanPhone,
                last10,
                isFavorite
            )
        } else {
            // With no row yet, one is created under the key as a contact carrying resolvedName.
            // insertCaller still merges if a row with that key exists by the time it runs.
            insertCaller(
                CallerEntity(phone = canonicalKey, name = resolvedName, isContact = true, isFavorite = isFavorite),
            )
        }
        // Queued after the local write on both branches, using the raw phone for the person key.
        rememberFavouriteForTheAccount(phone, isFavorite)
        // Returns the requested state, not a value read back from the table.
        return isFavorite
    }

    // Queues the favourite state so it is synced to the account.
    fun rememberFavouriteForTheAccount(phone: String, isFavorite: Boolean) {
        // Does nothing when no queue is current. The state is encoded as "1" or "0", and this
        // function does not suspend.
        LocalFirstSyncQueue.current()?.enqueueInBackground(
            PendingWork(
                kind = PendingWorkKind.FAVOURITE,
                key = LocalFirstSyncQueue.personKey(phone),
                value = if (isFavorite) "1" else "0",
            ),
        )
        // The drain takes the change to the account once the queue has settled.
        LocalFirstSyncQueue.current()?.scheduleDrain()
    }

    suspend fun setFavoriteStatus(phone: String, isFavorite: Boolean) {
        // The key comes from phone alone; nothing is written when it is empty.
        val canonicalKey = canonicalKeyOf(phone).ifEmpty { return }
        setFavoriteStatusOnCanonicalKey(canonicalKey, isFavorite)
    }

    @Query("UPDATE callers SET isFavorite = :isFavorite WHERE phone = :canonicalKey")
    suspend fun setFavoriteStatusOnCanonicalKey(canonicalKey: String, isFavorite: Boolean)

    suspend fun setFavoriteOrder(phone: String, order: Int, cleanPhone: String, last10: String) {
        // Only an existing row gets the new order; no row is created.
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return }
        setFavoriteOrderOnCanonicalKey(canonicalKey, order)
    }

    suspend fun setFavoriteOrder(phone: String, order: Int) =
        setFavoriteOrder(phone, order, CLEAN_PHONE_REGEX.replace(phone, ""), PhoneNumberNormalizer.normalize(phone))

    @Query("UPDATE callers SET favoriteOrder = :order WHERE phone = :canonicalKey")
    suspend fun setFavoriteOrderOnCanonicalKey(canonicalKey: String, order: Int)

    suspend fun unmarkSpam(phone: String, cleanPhone: String, last10: String) {
        // Clears isSpam only. spamCategory and any "spam" tag stay; clearSpamTag removes the tag.
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return }
        unmarkSpamOnCanonicalKey(canonicalKey)
    }

    suspend fun unmarkSpam(phone: String) {
        val cleanPhone = CLEAN_PHONE_REGEX.replace(phone, "")
        // Here last10 is simply the last ten characters of the cleaned number, with no normalizer
        // fallback.
        unmarkSpam(phone, cleanPhone, cleanPhone.takeLast(10))
    }

    @Query("UPDATE callers SET isSpam = 0 WHERE phone = :canonicalKey")
    suspend fun unmarkSpamOnCanonicalKey(canonicalKey: String)

    suspend fun markAsContact(phone: String, cleanPhone: String, normPhone: String, last10: String, name: String) {
        // Updates an existing row only, so no contact is created for an absent number.
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return }
        markAsContactOnCanonicalKey(canonicalKey, name)
    }

    /**
     * For cleaned numbers of 7 or more characters, last10 is takeLast(10), so "15551234567" gives
     * "5551234567". A shorter one such as "12345" goes through PhoneNumberNormalizer instead.
     */
    suspend fun markAsContact(phone: String, normPhone: String, name: String) {
        val cleanPhone = CLEAN_PHONE_REGEX.replace(phone, "")
        markAsContact(
            phone,
            cleanPhone,
            normPhone,
            if (cleanPhone.length >= 7) cleanPhone.takeLast(10) else PhoneNumberNormalizer.normalize(cleanPhone),
            name
        )
    }

    /**
     * Marking a row as a contact also unblocks it and overwrites its name.
     */
    @Query("UPDATE callers SET isContact = 1, name = :name, isBlocked = 0 WHERE phone = :canonicalKey")
    suspend fun markAsContactOnCanonicalKey(canonicalKey: String, name: String)

    /**
     * Each contact is updated separately, outside any transaction, so a failure midway leaves the
     * earlier rows changed.
     */
    suspend fun markAsContactsBatch(contacts: List<CallerEntity>) {
        for (contact in contacts) {
            val normPhone = PhoneNumberNormalizer.normalize(contact.phone)
            val cleanPhone = CLEAN_PHONE_REGEX.replace(contact.phone, "")
            val last10 = if (cleanPhone.length >= 7) cleanPhone.takeLast(10) else normPhone
            markAsContact(contact.phone, cleanPhone, normPhone, last10, contact.name)
        }
    }

    suspend fun getCallerByPhone(phone: String, cleanPhone: String, last10: String): CallerEntity? {
        // Returns null when the key is empty or when no row has exactly that phone.
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return null }
        return findCallerByCanonicalKey(canonicalKey)
    }

    suspend fun getCallerByPhone(phone: String, cleanPhone: String): CallerEntity? =
        getCallerByPhone(
            phone,
            cleanPhone,
            if (cleanPhone.length >= 7) cleanPhone.takeLast(10) else PhoneNumberNormalizer.normalize(cleanPhone)
        )

    /**
     * Passes the normalizer's output as last10, without the 7-character check used by the
     * two-argument overload.
     */
    suspend fun getCallerByPhone(phone: String): CallerEntity? =
        getCallerByPhone(phone, CLEAN_PHONE_REGEX.replace(phone, ""), PhoneNumberNormalizer.normalize(phone))

    // Exact lookup on the storage key.
    @Query("SELECT * FROM callers WHERE phone = :canonicalKey LIMIT 1")
    suspend fun findCallerByCanonicalKey(canonicalKey: String): CallerEntity?

    suspend fun isCallerBlocked(phone: String, cleanPhone: String, last10: String): Boolean {
        // An empty key counts as not blocked.
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return false }
        return isCallerBlockedOnCanonicalKey(canonicalKey)
    }

    suspend fun isCallerBlocked(phone: String): Boolean {
        // Follows the same 7-character rule as markAsContact, but the short fallback normalizes
        // the raw phone rather than the cleaned one.
        val cleanPhone = CLEAN_PHONE_REGEX.replace(phone, "")
        return isCallerBlocked(
            phone,
            cleanPhone,
            if (cleanPhone.length >= 7) cleanPhone.takeLast(10) else PhoneNumberNormalizer.normalize(phone)
        )
    }

    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM callers WHERE phone = :canonicalKey AND isBlocked = 1)")
    suspend fun isCallerBlockedOnCanonicalKey(canonicalKey: String): Boolean

    /**
     * Matches the stored phone exactly as given, with no key step, and returns the number of rows
     * deleted.
     */
    @Query("DELETE FROM callers WHERE phone = :phone")
    suspend fun deleteCallerRowByExactPhone(phone: String): Int

    /**
     * For blocked non-contacts whose name is NULL, blank or a generic placeholder, the name is
     * replaced by the phone string. NOT(GENERIC_NAME_FILTER) is true exactly for the placeholder
     * names.
     */
    @Query("UPDATE callers SET name = phone WHERE isBlocked = 1 AND isContact = 0 AND (name IS NULL OR TRIM(name) = '' OR NOT ($GENERIC_NAME_FILTER))")
    suspend fun sanitizeBlockedNumberNames()

    suspend fun setBlockedStatus(phone: String, isBlocked: Boolean) {
        // The key comes from phone alone, with no cleaned form.
        val canonicalKey = canonicalKeyOf(phone).ifEmpty { return }
        setBlockedStatusOnCanonicalKey(canonicalKey, isBlocked)
    }

    @Query("UPDATE callers SET isBlocked = :isBlocked WHERE phone = :canonicalKey")
    suspend fun setBlockedStatusOnCanonicalKey(canonicalKey: String, isBlocked: Boolean)

    suspend fun setBlockedStatusAcrossVariants(phone: String, cleanPhone: String, last10: String, isBlocked: Boolean) {
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return }
        setBlockedStatusAcrossVariantsOnCanonicalKey(canonicalKey, isBlocked)
    }

    suspend fun setBlockedStatusAcrossVariants(phone: String, isBlocked: Boolean) {
        val cleanPhone = CLEAN_PHONE_REGEX.replace(phone, "")
        // last10 is the last ten cleaned characters, with no normalizer fallback.
        setBlockedStatusAcrossVariants(phone, cleanPhone, cleanPhone.takeLast(10), isBlocked)
    }

    @Query("UPDATE callers SET isBlocked = :isBlocked WHERE phone = :canonicalKey")
    suspend fun setBlockedStatusAcrossVariantsOnCanonicalKey(canonicalKey: String, isBlocked: Boolean)

    @Query("SELECT COUNT(*) FROM callers WHERE isBlocked = 1")
    suspend fun getBlockedCount(): Int

    /**
     * Blocked rows sorted by name, capped at 5000; getBlockedCallers below is the observable form
     * of the same query.
     */
    @Query("SELECT * FROM callers WHERE isBlocked = 1 ORDER BY name LIMIT 5000")
    suspend fun getBlockedCallersList(): List<CallerEntity>

    @Query("SELECT * FROM callers WHERE isBlocked = 1 ORDER BY name LIMIT 5000")
    fun getBlockedCallers(): Flow<List<CallerEntity>>

    /**
     * Uncapped and unordered, unlike the on-screen blocked lists.
     */
    @Query("SELECT * FROM callers WHERE isBlocked = 1")
    suspend fun getBackupBlockedList(): List<CallerEntity>

    /**
     * Newest call first, capped at 20000 rows.
     */
    @Query("SELECT * FROM callers WHERE isContact = 1 ORDER BY lastCalled DESC LIMIT 20000")
    suspend fun getBackupContactsList(): List<CallerEntity>

    @Query("SELECT * FROM callers WHERE isFavorite = 1")
    suspend fun getBackupFavoritesList(): List<CallerEntity>

    /**
     * Excludes NULL, empty and blank tags, as well as the literal string 'null'.
     */
    @Query("SELECT * FROM callers WHERE tag IS NOT NULL AND tag != '' AND tag != 'null' AND TRIM(tag) != ''")
    suspend fun getBackupTaggedList(): List<CallerEntity>

    @Query("SELECT * FROM callers WHERE isFavorite = 1 ORDER BY favoriteOrder ASC")
    suspend fun getAllFavoritesList(): List<CallerEntity>

    @Query("SELECT * FROM callers WHERE isContact = 1 ORDER BY name LIMIT 20000")
    suspend fun getAllContactsList(): List<CallerEntity>

    /**
     * Exact, case-sensitive match on tag only; alsoTags is not changed.
     */
    @Query("UPDATE callers SET tag = :newTag WHERE tag = :oldTag")
    suspend fun renameCallerTag(oldTag: String, newTag: String)

    @Query("UPDATE callers SET tag = NULL WHERE tag = :tag")
    suspend fun clearCallerTag(tag: String)

    /**
     * Empty strings are excluded, but whitespace-only tags are returned.
     */
    @Query("SELECT DISTINCT tag FROM callers WHERE tag IS NOT NULL AND tag != ''")
    fun getAllDistinctTags(): Flow<List<String>>

    /**
     * Deletes the verified rows outright instead of clearing a flag.
     */
    @Query("DELETE FROM callers WHERE isVerified = 1")
    suspend fun purgeVerifiedCallers()

    /**
     * Only non-empty tags become NULL; clearAllCallerTags also nulls empty strings.
     */
    @Query("UPDATE callers SET tag = NULL WHERE tag IS NOT NULL AND tag != ''")
    suspend fun resetLegacyTags()

    // Copies a tag onto untagged rows whose number ends in the same 10 digits.
    @Query(
        "UPDATE callers SET tag = (" +
            "SELECT c2.tag FROM callers c2 " +
            "WHERE c2.tag IS NOT NULL AND TRIM(c2.tag) != '' " +
            "AND SUBSTR(c2.phone, -10) = SUBSTR(callers.phone, -10) LIMIT 1) " +
            "WHERE (tag IS NULL OR TRIM(tag) = '') AND EXISTS (" +
            "SELECT 1 FROM callers c2 " +
            "WHERE c2.tag IS NOT NULL AND TRIM(c2.tag) != '' " +
            "AND SUBSTR(c2.phone, -10) = SUBSTR(callers.phone, -10))"
    )
    /**
     * SUBSTR(phone, -10) takes the last ten characters, or the whole string when it is shorter.
     * For example, "+15551234567" and "5551234567" both give "5551234567", so an untagged row for
     * one receives the other's tag. With no ORDER BY, SQLite decides which donor wins among
     * several. The EXISTS guard keeps rows without a donor out of the update, so their blank tags
     * are not turned into NULL.
     */
    suspend fun restoreAndPropagateTagsAcrossNormalizedMappings()

    // Copies notes onto rows without notes whose number ends in the same 10 digits.
    @Query(
        "UPDATE callers SET notes = (" +
            "SELECT c2.notes FROM callers c2 " +
            "WHERE c2.notes IS NOT NULL AND TRIM(c2.notes) != '' " +
            "AND SUBSTR(c2.phone, -10) = SUBSTR(callers.phone, -10) LIMIT 1) " +
            "WHERE (notes IS NULL OR TRIM(notes) = '') AND EXISTS (" +
            "SELECT 1 FROM callers c2 " +
            "WHERE c2.notes IS NOT NULL AND TRIM(c2.notes) != '' " +
            "AND SUBSTR(c2.phone, -10) = SUBSTR(callers.phone, -10))"
    )
    /**
     * Uses the same last-ten matching as the tag propagation. Only NULL or blank notes are filled,
     * so existing notes are never overwritten.
     */
    suspend fun restoreAndPropagateNotesAcrossNormalizedMappings()

    /**
     * Nulls every row's tag, including empty strings.
     */
    @Query("UPDATE callers SET tag = NULL")
    suspend fun clearAllCallerTags()

    /**
     * Clears notes only, and only non-blank ones. TRIM of NULL is NULL, so NULL rows are untouched
     * and whitespace-only notes stay as they are.
     */
    @Query("UPDATE callers SET notes = NULL WHERE TRIM(notes) IS NOT NULL AND TRIM(notes) != ''")
    suspend fun clearUserPersonalizations()

    /**
     * Clears every favourite flag but leaves favoriteOrder as it was.
     */
    @Query("UPDATE callers SET isFavorite = 0")
    suspend fun clearAllFavorites()

    /**
     * When tag has no wildcards, alsoTags LIKE works as an equality test that SQLite makes
     * case-insensitive for ASCII. A contact whose name equals the tag, ignoring case, also
     * matches.
     */
    @Query("SELECT * FROM callers WHERE isContact = 1 AND (tag = :tag OR alsoTags LIKE :tag OR LOWER(name) = LOWER(:tag)) ORDER BY lastCalled DESC")
    fun getContactsByTag(tag: String): Flow<List<CallerEntity>>

    /**
     * DISTINCT works on the raw tag, so tags that differ only by surrounding spaces count
     * separately.
     */
    @Query("SELECT COUNT(DISTINCT tag) FROM callers WHERE isContact = 1 AND tag IS NOT NULL AND TRIM(tag) != '' AND TRIM(tag) != 'null'")
    suspend fun getCustomTagsCount(): Int

    @Query("SELECT * FROM callers WHERE tag = :target")
    suspend fun getCallersWithTagMatching(target: String): List<CallerEntity>

    /**
     * query is used as-is as a LIKE pattern, so the caller must add % wildcards for a substring
     * search.
     */
    @Query("SELECT * FROM callers WHERE isContact = 1 AND (name LIKE :query OR phone LIKE :query OR tag LIKE :query OR alsoTags LIKE :query OR notes LIKE :query) ORDER BY lastCalled DESC LIMIT $MAX_CONTACTS_LIMIT")
    fun searchCallers(query: String): Flow<List<CallerEntity>>

    /**
     * With IGNORE, Room returns -1 when the row conflicts and is skipped. The phone is stored
     * exactly as given.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCallerRaw(caller: CallerEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCallersRaw(callers: List<CallerEntity>): List<Long>

    /**
     * REPLACE has SQLite delete any conflicting row and insert this one, so every column comes
     * from caller.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateCallerRaw(caller: CallerEntity)

    /**
     * Thin aliases that keep the phone as given, bypassing the key step.
     */
    suspend fun insertCallerIgnoreRaw(caller: CallerEntity): Long = insertCallerRaw(caller)

    suspend fun insertCallersIgnoreRaw(callers: List<CallerEntity>): List<Long> = insertCallersRaw(callers)

    @Transaction
    suspend fun insertCallerIgnore(caller: CallerEntity): Long {
        // An empty key returns -1, the same value a conflict would give.
        val canonicalKey = canonicalKeyOf(caller.phone).ifEmpty { return -1L }
        return insertCallerIgnoreRaw(caller.copy(phone = canonicalKey))
    }

    // Returns one id per input caller; callers without a usable key get -1.
    @Transaction
    suspend fun insertCallersIgnore(callers: List<CallerEntity>): List<Long> {
        if (callers.isEmpty()) return emptyList()
        val kept = ArrayList<CallerEntity>(callers.size)
        val keptIndices = ArrayList<Int>(callers.size)
        // Only callers with a non-empty key are inserted. keptIndices records each kept caller's
        // original position so the ids can be mapped back.
        for (i in callers.indices) {
            val canonicalKey = canonicalKeyOf(callers[i].phone)
            if (canonicalKey.isEmpty()) continue
            kept.add(callers[i].copy(phone = canonicalKey))
            keptIndices.add(i)
        }
        val ids = insertCallersRaw(kept)
        val result = MutableList(callers.size) { -1L }
        // For example, inputs [a, b, c] where b has no key give kept [a, c] and keptIndices [0,
        // 2]. Ids [7, -1], where c conflicted, become [7, -1, -1].
        for (candidate in keptIndices.indices) result[keptIndices[candidate]] = ids[candidate]
        return result
    }

    // Merges into an existing row with the same canonical key instead of replacing it.
    @Transaction
    suspend fun insertCaller(caller: CallerEntity) {
        // An empty key stores nothing.
        val canonicalKey = canonicalKeyOf(caller.phone).ifEmpty { return }
        val existing = findCallerByCanonicalKey(canonicalKey)
        if (existing != null) {
            // CallerKeyMerge.merge receives the stored row and the re-keyed incoming one, and the
            // REPLACE write stores its result.
            updateCallerRaw(CallerKeyMerge.merge(existing, caller.copy(phone = canonicalKey)))
        } else {
            insertCallerRaw(caller.copy(phone = canonicalKey))
        }
    }

    @Transaction
    suspend fun insertCallers(callers: List<CallerEntity>) {
        // Every merge runs inside the one outer transaction, so a failure rolls back the whole
        // list.
        callers.forEach { insertCaller(it) }
    }

    @Transaction
    suspend fun updateCaller(caller: CallerEntity) {
        // Unlike the insert paths, an empty key still writes, with the caller's phone unchanged.
        val canonicalKey = canonicalKeyOf(caller.phone)
        updateCallerRaw(if (canonicalKey.isEmpty()) caller else caller.copy(phone = canonicalKey))
    }

    /**
     * Room matches the given entity by its primary key.
     */
    @Delete
    suspend fun deleteCaller(caller: CallerEntity)

    suspend fun deleteCallerByPhone(phone: String, cleanPhone: String, last10: String): Int {
        // Returns 0 deleted rows when the key is empty.
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return 0 }
        return deleteCallerByPhoneOnCanonicalKey(canonicalKey)
    }

    suspend fun deleteCallerByPhone(phone: String): Int =
        deleteCallerByPhone(phone, CLEAN_PHONE_REGEX.replace(phone, ""), PhoneNumberNormalizer.normalize(phone))

    @Query("DELETE FROM callers WHERE phone = :canonicalKey")
    suspend fun deleteCallerByPhoneOnCanonicalKey(canonicalKey: String): Int

    suspend fun incrementCallCount(phone: String, cleanPhone: String, last10: String) {
        // Only existing rows are counted, so a call from a number with no row adds nothing.
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return }
        incrementCallCountOnCanonicalKey(canonicalKey)
    }

    suspend fun incrementCallCount(phone: String) {
        val cleanPhone = CLEAN_PHONE_REGEX.replace(phone, "")
        incrementCallCount(phone, cleanPhone, cleanPhone.takeLast(10))
    }

    @Query("UPDATE callers SET callCount = callCount + 1 WHERE phone = :canonicalKey")
    suspend fun incrementCallCountOnCanonicalKey(canonicalKey: String)

    // Writes the tag locally, then queues it for the account.
    suspend fun updateCallerTag(phone: String, cleanPhone: String, last10: String, tag: String) {
        // The queue entry is still made when the key is empty and nothing was written locally, as
        // long as a queue is current.
        updateCallerTagOnVariants(phone, cleanPhone, last10, tag)
        LocalFirstSyncQueue.current()?.enqueueInBackground(
            PendingWork(
                kind = PendingWorkKind.CONTACT_LABEL,
                key = LocalFirstSyncQueue.personKey(phone),
                value = tag,
            ),
        )
        // The drain takes the change to the account once the queue has settled.
        LocalFirstSyncQueue.current()?.scheduleDrain()
    }

    suspend fun updateCallerTag(phone: String, tag: String) {
        val cleanPhone = CLEAN_PHONE_REGEX.replace(phone, "")
        // last10 is the last ten cleaned characters, with no normalizer fallback.
        updateCallerTag(phone, cleanPhone, cleanPhone.takeLast(10), tag)
    }

    suspend fun updateCallerTagOnVariants(phone: String, cleanPhone: String, last10: String, tag: String) {
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return }
        updateCallerTagOnCanonicalKey(canonicalKey, tag)
    }

    @Query("UPDATE callers SET tag = :tag WHERE phone = :canonicalKey")
    suspend fun updateCallerTagOnCanonicalKey(canonicalKey: String, tag: String)

    suspend fun updateCallerDetailsPreservingFlags(
        phone: String,
        name: String,
        isContact: Boolean,
        tag: String?,
        notes: String?,
        isVerified: Boolean,
    ) {
        // Overwrites name, isContact, tag, notes and isVerified, and leaves the favourite,
        // blocked, spam and rating columns as they were. A null tag or notes clears that column.
        val canonicalKey = canonicalKeyOf(phone).ifEmpty { return }
        updateCallerDetailsPreservingFlagsOnCanonicalKey(canonicalKey, name, isContact, tag, notes, isVerified)
    }

    @Query(
        "UPDATE callers SET name = :name, isContact = :isContact, tag = :tag, notes = :notes, " +
            "isVerified = :isVerified WHERE phone = :canonicalKey"
    )
    suspend fun updateCallerDetailsPreservingFlagsOnCanonicalKey(
        canonicalKey: String,
        name: String,
        isContact: Boolean,
        tag: String?,
        notes: String?,
        isVerified: Boolean,
    )

    suspend fun updateCallerNameAcrossVariants(phone: String, cleanPhone: String, last10: String, name: String) {
        // Renames only the row stored under the key; no row is created.
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return }
        updateCallerNameAcrossVariantsOnCanonicalKey(canonicalKey, name)
    }

    suspend fun updateCallerNameAcrossVariants(phone: String, name: String) {
        val cleanPhone = CLEAN_PHONE_REGEX.replace(phone, "")
        updateCallerNameAcrossVariants(
            phone,
            cleanPhone,
            if (cleanPhone.length >= 7) cleanPhone.takeLast(10) else PhoneNumberNormalizer.normalize(cleanPhone),
            name
        )
    }

    @Query("UPDATE callers SET name = :name WHERE phone = :canonicalKey")
    suspend fun updateCallerNameAcrossVariantsOnCanonicalKey(canonicalKey: String, name: String)

    suspend fun updateCallerNotes(phone: String, cleanPhone: String, last10: String, notes: String) {
        // Replaces the notes of an existing row; no row is created.
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return }
        updateCallerNotesOnCanonicalKey(canonicalKey, notes)
    }

    suspend fun updateCallerNotes(phone: String, notes: String) {
        val cleanPhone = CLEAN_PHONE_REGEX.replace(phone, "")
        updateCallerNotes(
            phone,
            cleanPhone,
            if (cleanPhone.length >= 7) cleanPhone.takeLast(10) else PhoneNumberNormalizer.normalize(cleanPhone),
            notes
        )
    }

    @Query("UPDATE callers SET notes = :notes WHERE phone = :canonicalKey")
    suspend fun updateCallerNotesOnCanonicalKey(canonicalKey: String, notes: String)

    /**
     * Sets the spam flag and category together on the exact key.
     */
    @Query("UPDATE callers SET isSpam = 1, spamCategory = :category WHERE phone = :canonicalKey")
    suspend fun reportSpamOnCanonicalKey(canonicalKey: String, category: String)

    suspend fun clearSpamTag(phone: String, cleanPhone: String, last10: String) {
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return }
        clearSpamTagOnCanonicalKey(canonicalKey)
    }

    suspend fun clearSpamTag(phone: String) {
        val cleanPhone = CLEAN_PHONE_REGEX.replace(phone, "")
        clearSpamTag(phone, cleanPhone, cleanPhone.takeLast(10))
    }

    /**
     * Clears the tag only when it reads "spam", ignoring case and surrounding spaces; other tags
     * are kept.
     */
    @Query("UPDATE callers SET tag = NULL WHERE phone = :canonicalKey AND LOWER(TRIM(tag)) = 'spam'")
    suspend fun clearSpamTagOnCanonicalKey(canonicalKey: String)

    suspend fun reportSpam(phone: String, category: String) {
        // The key comes from phone alone; nothing is written when it is empty.
        val canonicalKey = canonicalKeyOf(phone).ifEmpty { return }
        reportSpamOnCanonicalKey(canonicalKey, category)
    }

    /**
     * A non-contact counts as a spammer if it is flagged or has called at least twice.
     */
    @Query("SELECT * FROM callers WHERE isContact = 0 AND (isSpam = 1 OR callCount >= 2) ORDER BY name ASC LIMIT $MAX_CONTACTS_LIMIT")
    fun getSpammers(): Flow<List<CallerEntity>>

    /**
     * Here cleanPhone comes from DIGITS_ONLY_REGEX rather than CLEAN_PHONE_REGEX, and last10 comes
     * straight from the normalizer.
     */
    suspend fun updateRatingForPhone(phone: String, rating: Float, ratingsCount: Int) =
        updateRatingForPhone(
            phone,
            DIGITS_ONLY_REGEX.replace(phone, ""),
            PhoneNumberNormalizer.normalize(phone),
            rating,
            ratingsCount
        )

    suspend fun updateRatingForPhone(phone: String, cleanPhone: String, last10: String, rating: Float, ratingsCount: Int) {
        // Sets rating and ratingsCount as given, without checking their range.
        val canonicalKey = canonicalKeyOf(phone, cleanPhone).ifEmpty { return }
        updateRatingForPhoneOnCanonicalKey(canonicalKey, rating, ratingsCount)
    }

    @Query("UPDATE callers SET rating = :rating, ratingsCount = :ratingsCount WHERE phone = :canonicalKey")
    suspend fun updateRatingForPhoneOnCanonicalKey(canonicalKey: String, rating: Float, ratingsCount: Int)

    /**
     * Exact phone match with no key step.
     */
    @Query("UPDATE callers SET rating = 0.0, ratingsCount = 0 WHERE phone = :phone")
    suspend fun clearRatingForCaller(phone: String)

    /**
     * Keyset page over reviews with a positive rating, in ascending id order; unrated reviews
     * never reach the recomputation.
     */
    @Query("SELECT id, phone FROM phone_comments WHERE id > :afterId AND rating > 0 ORDER BY id ASC LIMIT :pageSize")
    suspend fun phoneCommentRowsAfter(afterId: Long, pageSize: Int): List<CallerRatingRepair.Row>

    /**
     * Room expands reviewIds into one bound parameter per id inside the IN list.
     */
    @Query(RATING_FROM_REVIEWS_SQL)
    suspend fun writeRatingFromReviews(phone: String, reviewIds: List<Long>)

    // Rebuilds the cached rating of each caller from the stored reviews, reading them page by page.
    suspend fun recomputeRatingsFromReviews() = withContext(Dispatchers.IO) {
        // LinkedHashMap keeps phones in first-seen order, so the writes follow ascending review id
        // order.
        val reviewIdsByPhone = LinkedHashMap<String, MutableList<Long>>()
        var afterId = 0L

        // Each page starts after the last id of the previous one. Ids ascend, so the loop always
        // moves forward and stops at the first empty page.
        while (true) {
            val rows = phoneCommentRowsAfter(afterId, REVIEW_PAGE_SIZE)

            if (rows.isEmpty()) break

            for (row in rows) {
                reviewIdsByPhone.getOrPut(row.phone) { ArrayList() }.add(row.id)
            }

            afterId = rows.last().id
        }

        // Runs one update per phone, matching phone_comments.phone to callers.phone exactly.
        // Callers with no positive review keep their old rating here.
        for ((phone, reviewIds) in reviewIdsByPhone) {
            writeRatingFromReviews(phone, reviewIds)
        }
    }

    /**
     * Only rows that actually have a rating or a count are touched.
     */
    @Query("UPDATE callers SET rating = 0.0, ratingsCount = 0 WHERE CAST(rating AS REAL) != 0 OR ratingsCount != 0")
    suspend fun resetAllRatings()

    companion object {
        const val CALLER_PAGE_SIZE = 64
        // Inlined as text into sanitizeBlockedNumberNames; it holds the same placeholder list the
        // listing queries spell out.
        const val GENERIC_NAME_FILTER =
            "LOWER(TRIM(name)) NOT IN ('unknown', 'unknown caller', 'unknown number', 'private number', 'no name', 'null')"
        const val MAX_CALLERS_LIMIT = 2000
        const val MAX_CONTACTS_LIMIT = 5000
        const val MAX_BACKUP_CONTACTS_LIMIT = 20000
        // Strips '+', spaces, '-', '(' and ')' from the trimmed value; any other character
        // remains.
        const val NAME_DIGITS =
            "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')"
        const val PHONE_DIGITS =
            "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')"
        // Starts with AND so it can be appended to a WHERE clause, and it rejects rows whose name
        // is really their own number. For example, name "+1 555-123-4567" and phone "5551234567"
        // reduce to "15551234567" and "5551234567". Both have at least 7 characters and share the
        // last ten, so the row is filtered out.
        const val NAME_IS_NOT_OWN_NUMBER =
            "AND NOT (LENGTH($NAME_DIGITS) >= 7 AND LENGTH($PHONE_DIGITS) >= 7 AND " +
                "($NAME_DIGITS = $PHONE_DIGITS OR " +
                "SUBSTR($NAME_DIGITS, -10) = SUBSTR($PHONE_DIGITS, -10)))"

        const val REVIEW_PAGE_SIZE = 500

        // Rounds the mean to one decimal and clamps it to 1.0–5.0. For example, ratings 4, 5 and 5
        // average 4.667; times 10 plus 0.5 is 47.17, truncated to 47, giving 4.7. COALESCE gives
        // 0.0 when no listed review has a positive rating, and ratingsCount counts the same
        // reviews.
        const val RATING_FROM_REVIEWS_SQL = """
            WITH agg AS (
                SELECT AVG(pc.rating) AS avgRating, COUNT(*) AS reviewCount
                FROM phone_comments pc
                WHERE pc.id IN (:reviewIds) AND pc.rating > 0
            )
            UPDATE callers SET
                rating = COALESCE((
                    SELECT MIN(5.0, MAX(1.0, CAST(avgRating * 10.0 + 0.5 AS INTEGER) / 10.0))
                    FROM agg
                ), 0.0),
                ratingsCount = (
                    SELECT reviewCount
                    FROM agg
                )
            WHERE phone = :phone
        """
    }
}
