/*
 * Room data-access interface for the phone_comments table, where each row stores its lookup key in
 * the phone column. The wrapper methods take a raw phone, a digits-only form and a last10 value,
 * and turn them into one key through askedForKey. They then call the matching annotated query,
 * which filters on phone = :askedKey. The rating and count queries treat the account's own
 * identities as one reviewer. Duplicate cleanup reads the whole table in id-ordered pages, lets
 * CommentDedupe pick the ids to drop, and deletes them in batches.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.data.model.ContactKeyRules
import com.example.data.model.PhoneCommentEntity
import com.example.util.PhoneNumberNormalizer
import com.example.util.ReviewScores
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

// Row is the signed-in account's own review (matched by current or legacy author name).
private const val ACCOUNT_OWN_C = "(c.id > 0 AND (LOWER(TRIM(c.authorName)) = :accountName OR LOWER(TRIM(c.authorName)) = :legacyAuthorName))"
/**
 * Same test as the c version, for a row aliased x. A row with id 0 or below never counts as the
 * account's own, whatever its author. An author of '  Ann ' matches only when :accountName or
 * :legacyAuthorName is bound as 'ann'.
 */
private const val ACCOUNT_OWN_X = "(x.id > 0 AND (LOWER(TRIM(x.authorName)) = :accountName OR LOWER(TRIM(x.authorName)) = :legacyAuthorName))"

/**
 * Upper bound on how many items one dedupe delete step handles; 450 items would split into steps
 * of 200, 200 and 50.
 */
private const val COMMENT_DEDUPE_DELETE_BATCH = 200
/**
 * Page size for the dedupe scan; with 400 rows per page and 200 per delete batch, removing every
 * row of a full page takes 400 / 200 = 2 batches.
 */
private const val COMMENT_DEDUPE_PAGE_SIZE = 400

// Directory row (id < 0) that copies one of the account's own reviews on the same normalized number.
private const val COPY_OF_OWN_REVIEW_C = "(c.id < 0 AND EXISTS (SELECT 1 FROM phone_comments o WHERE o.id > 0 AND (SELECT CASE WHEN INSTR(o.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(o.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = (SELECT CASE WHEN INSTR(c.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) AND o.timestamp = c.timestamp AND o.rating = c.rating AND o.comment = c.comment AND LOWER(TRIM(o.authorName)) = LOWER(TRIM(c.authorName))))"
/**
 * Both phone values are normalized the same way before they are compared. The characters + - space
 * ( ) . / are stripped, and text containing '@' or no digit is kept as is, as is anything of six
 * chars or fewer. A leading 91 or 0 is dropped before 1800, 1600, 1860-1863 or 1880, and 91 is
 * dropped from twelve chars or 0 from eleven when the next digit is 6-9. So '+91 98765-43210'
 * becomes 919876543210 and then 9876543210, and '0 1800-123-4567' becomes 18001234567. The copy
 * must also match timestamp, rating and comment exactly, and author name ignoring case and outer
 * spaces.
 */
private const val COPY_OF_OWN_REVIEW_X = "(x.id < 0 AND EXISTS (SELECT 1 FROM phone_comments o WHERE o.id > 0 AND (SELECT CASE WHEN INSTR(o.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(o.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = (SELECT CASE WHEN INSTR(x.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(x.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) AND o.timestamp = x.timestamp AND o.rating = x.rating AND o.comment = x.comment AND LOWER(TRIM(o.authorName)) = LOWER(TRIM(x.authorName))))"

// Reviewer identity: own reviews and directory copies of them share :ownReviewerKey,
// other directory rows key by id, everyone else by normalized author name.
private const val REVIEWER_KEY_C = "CASE WHEN (c.id > 0 AND (LOWER(TRIM(c.authorName)) = :accountName OR LOWER(TRIM(c.authorName)) = :legacyAuthorName)) THEN :ownReviewerKey WHEN (c.id < 0 AND EXISTS (SELECT 1 FROM phone_comments o WHERE o.id > 0 AND (SELECT CASE WHEN INSTR(o.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(o.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = (SELECT CASE WHEN INSTR(c.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) AND o.timestamp = c.timestamp AND o.rating = c.rating AND o.comment = c.comment AND LOWER(TRIM(o.authorName)) = LOWER(TRIM(c.authorName)))) THEN :ownReviewerKey WHEN c.id < 0 THEN 'dir:' || c.id ELSE 'name:' || LOWER(TRIM(c.authorName)) END"
/**
 * The CASE branches run in order, so a directory copy of an own review gets :ownReviewerKey before
 * the plain negative-id branch can claim it. Other negative ids become 'dir:' plus the id, so -42
 * gives 'dir:-42'. Id 0 and positive ids by other authors fall to the last branch, where author '
 * Ann ' gives 'name:ann'. A NULL authorName there yields NULL, since concatenating with NULL gives
 * NULL in SQLite. Binding :ownReviewerKey to text that starts with neither 'dir:' nor 'name:'
 * keeps it from merging with another reviewer.
 */
private const val REVIEWER_KEY_X = "CASE WHEN (x.id > 0 AND (LOWER(TRIM(x.authorName)) = :accountName OR LOWER(TRIM(x.authorName)) = :legacyAuthorName)) THEN :ownReviewerKey WHEN (x.id < 0 AND EXISTS (SELECT 1 FROM phone_comments o WHERE o.id > 0 AND (SELECT CASE WHEN INSTR(o.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(o.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = (SELECT CASE WHEN INSTR(x.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(x.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) AND o.timestamp = x.timestamp AND o.rating = x.rating AND o.comment = x.comment AND LOWER(TRIM(o.authorName)) = LOWER(TRIM(x.authorName)))) THEN :ownReviewerKey WHEN x.id < 0 THEN 'dir:' || x.id ELSE 'name:' || LOWER(TRIM(x.authorName)) END"

/** Filing key for the first non-empty of the cleaned number, the raw number and its last ten digits. */
private fun askedForKey(cleanPhone: String, phone: String, last10: String): String =
    ContactKeyRules.filingKey(
        if (cleanPhone.isNotEmpty()) cleanPhone
        else if (phone.isNotEmpty()) phone
        else last10
    )

/**
 * The bodied functions are interface default methods that Room leaves alone; only the annotated
 * ones get generated SQL.
 */
@Dao
interface PhoneCommentDao {
    /**
     * Get all comments for a specific phone number as a Flow for real-time updates.
     */
    fun getCommentsForPhone(phone: String, cleanPhone: String, last10: String): Flow<List<PhoneCommentEntity>> {
        // askedForKey receives cleanPhone first, then phone, then last10, which is not the order
        // of this method's parameters.
        return getCommentsForPhoneKey(askedForKey(cleanPhone, phone, last10))
    }

    /**
     * REPLACE overwrites an existing row on a key conflict instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertComment(comment: PhoneCommentEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertComments(comments: List<PhoneCommentEntity>)

    /**
     * With LIMIT 1 and no ORDER BY, any one matching row may come back if several exist; null when
     * none match.
     */
    @Query("SELECT * FROM phone_comments WHERE phone = :askedKey AND authorName = :authorName LIMIT 1")
    suspend fun getCommentByPhoneAndAuthorKey(authorName: String, askedKey: String): PhoneCommentEntity?

    @Query("SELECT * FROM phone_comments WHERE phone = :askedKey ORDER BY timestamp DESC")
    fun getCommentsForPhoneKey(askedKey: String): Flow<List<PhoneCommentEntity>>

    /**
     * The same query as the Flow version, run once and returned as a plain list.
     */
    @Query("SELECT * FROM phone_comments WHERE phone = :askedKey ORDER BY timestamp DESC")
    suspend fun getCommentsForPhoneListKey(askedKey: String): List<PhoneCommentEntity>

    suspend fun getCommentsForPhoneList(phone: String, cleanPhone: String, last10: String): List<PhoneCommentEntity> =
        getCommentsForPhoneListKey(askedForKey(cleanPhone, phone, last10))

    suspend fun getCommentByPhoneAndAuthor(phone: String, authorName: String, cleanPhone: String, last10: String): PhoneCommentEntity? =
        getCommentByPhoneAndAuthorKey(authorName, askedForKey(cleanPhone, phone, last10))

    /** Reads the full table in memory — can be too large for [android.database.CursorWindow]. */
    @Query("SELECT * FROM phone_comments")
    suspend fun getAllCommentsList(): List<PhoneCommentEntity>

    /**
     * Room expands the list into one bound parameter per id, which is why callers pass bounded
     * chunks.
     */
    @Query("DELETE FROM phone_comments WHERE id IN (:ids)")
    suspend fun deleteCommentsByIds(ids: List<Long>)

    /**
     * Keyset paging works by passing the last id of one page as afterId, which fetches the next
     * page without OFFSET.
     */
    @Query("SELECT * FROM phone_comments WHERE id > :afterId ORDER BY id LIMIT :limit")
    suspend fun commentDedupePage(afterId: Long, limit: Int): List<PhoneCommentEntity>

    /**
     * Loads all comments page by page, then deletes the rows [CommentDedupe] marks as duplicates
     * in chunks.
     */
    @Transaction
    suspend fun deleteDuplicateCommentsFor(
        accountName: String?,
        legacyAuthorName: String?,
        ownReviewerKey: String,
    ) {
        // Starting the cursor at Long.MIN_VALUE makes the first page include every id. For 950
        // rows the pages hold 400, 400 and 150 rows, then an empty page ends the loop.
        val duplicates = withContext(Dispatchers.IO) {
            val all = buildList {
                var cursor = Long.MIN_VALUE
                while (true) {
                    val page = commentDedupePage(cursor, 400)
                    if (page.isEmpty()) break
                    addAll(page)
                    cursor = page.last().id
                    // yield between pages gives cancellation and other coroutines a chance to run.
                    yield()
                }
            }.map {
                CommentDedupe.Row(it.id, it.phone, it.rating, it.comment, it.authorName, it.timestamp)
            }
            CommentDedupe.duplicatesToRemove(
                all,
                accountName,
                legacyAuthorName,
                ownReviewerKey,
            )
        }
        // Returning early skips the delete calls when nothing was marked.
        if (duplicates.isEmpty()) return
        // 450 marked ids are deleted as chunks of 200, 200 and 50.
        duplicates.chunked(200).forEach { chunk ->
            deleteCommentsByIds(chunk)
            yield()
        }
    }

    /**
     * Room re-emits this Flow whenever phone_comments changes.
     */
    @Query("SELECT * FROM phone_comments ORDER BY timestamp DESC")
    fun getAllRecentComments(): Flow<List<PhoneCommentEntity>>

    @Query("DELETE FROM phone_comments WHERE phone = :askedKey AND authorName = :authorName")
    suspend fun deleteCommentsByPhoneAndAuthorKey(authorName: String, askedKey: String)

    @Query(
        """
        SELECT * FROM phone_comments
        ORDER BY timestamp ASC, id ASC
    """,
    )
    /**
     * id breaks ties between rows with the same timestamp, so the order is stable.
     */
    suspend fun getOwnCommentsList(): List<PhoneCommentEntity>

    @Transaction
    suspend fun deleteCommentsByPhoneAndAuthor(phone: String, cleanPhone: String, last10: String, authorName: String) =
        deleteCommentsByPhoneAndAuthorKey(authorName, askedForKey(cleanPhone, phone, last10))

    /**
     * The three identities are read from ReviewScores on each call, not cached.
     */
    @Transaction
    suspend fun deleteDuplicateComments() =
        deleteDuplicateCommentsFor(
            ReviewScores.accountNameForReviewMatch(),
            ReviewScores.legacyAuthorNameForReviewMatch(),
            ReviewScores.accountReviewerKey(),
        )

    /** Average rating for the phone; own-account reviews are counted as one reviewer. */
    @Query(
        """
        SELECT AVG(rating) FROM phone_comments
        WHERE phone = :askedKey
          AND id IN (
            SELECT MAX(id) FROM phone_comments
            WHERE phone = :askedKey
            GROUP BY CASE WHEN authorName IN (:accountName, :legacyAuthorName, :ownReviewerKey) OR LOWER(TRIM(authorName)) IN (:accountName, :legacyAuthorName) THEN '' ELSE authorName END
          )
    """,
    )
    /**
     * The inner query maps any of the three own identities to '' so they form one group, and picks
     * the newest row (MAX(id)) per group. For own rows id 5 (rating 2) and id 9 (rating 4) plus
     * another author's id 7 (rating 5), ids 9 and 7 remain and the average is 4.5.
     */
    suspend fun averageRatingForKey(
        accountName: String?,
        legacyAuthorName: String?,
        ownReviewerKey: String,
        askedKey: String,
    ): Float?

    /**
     * This only resolves the key; the grouping rules live in averageRatingForKey.
     */
    suspend fun averageRatingFor(
        phone: String,
        cleanPhone: String,
        last10: String,
        accountName: String?,
        legacyAuthorName: String?,
        ownReviewerKey: String,
    ): Float = averageRatingForKey(accountName, legacyAuthorName, ownReviewerKey, askedForKey(cleanPhone, phone, last10)) ?: 0f

    @Transaction
    suspend fun getAverageRating(phone: String, cleanPhone: String, last10: String): Float {
        return averageRatingFor(
            phone,
            cleanPhone,
            last10,
            ReviewScores.accountNameForReviewMatch(),
            ReviewScores.legacyAuthorNameForReviewMatch(),
            ReviewScores.accountReviewerKey(),
        )
    }

    /**
     * cleanPhone keeps only digits, so "+1 (555) 010-0000" becomes "15550100000"; last10 comes
     * from PhoneNumberNormalizer.
     */
    suspend fun getAverageRating(phone: String): Float =
        getAverageRating(phone, Regex("[^0-9]").replace(phone, ""), PhoneNumberNormalizer.normalize(phone))

    /** Number of reviews for the phone; own-account reviews are counted as one reviewer. */
    @Query(
        """
        SELECT COUNT(*) FROM phone_comments
        WHERE phone = :askedKey
          AND id IN (
            SELECT MAX(id) FROM phone_comments
            WHERE phone = :askedKey
            GROUP BY CASE WHEN authorName IN (:accountName, :legacyAuthorName, :ownReviewerKey) OR LOWER(TRIM(authorName)) IN (:accountName, :legacyAuthorName) THEN '' ELSE authorName END
          )
    """,
    )
    /**
     * This uses the same grouping as the average, so it counts reviewers rather than rows. Three
     * own rows plus two rows by one other author give 2.
     */
    suspend fun commentCountForKey(
        accountName: String?,
        legacyAuthorName: String?,
        ownReviewerKey: String,
        askedKey: String,
    ): Int

    suspend fun commentCountFor(
        phone: String,
        cleanPhone: String,
        last10: String,
        accountName: String?,
        legacyAuthorName: String?,
        ownReviewerKey: String,
    ): Int = commentCountForKey(accountName, legacyAuthorName, ownReviewerKey, askedForKey(cleanPhone, phone, last10))

    /**
     * This supplies the current account identities so own reviews collapse into one group.
     */
    @Transaction
    suspend fun getCommentCount(phone: String, cleanPhone: String, last10: String): Int {
        return commentCountFor(
            phone,
            cleanPhone,
            last10,
            ReviewScores.accountNameForReviewMatch(),
            ReviewScores.legacyAuthorNameForReviewMatch(),
            ReviewScores.accountReviewerKey(),
        )
    }

    /**
     * cleanPhone and last10 are derived the same way as in the single-argument getAverageRating.
     */
    suspend fun getCommentCount(phone: String): Int =
        getCommentCount(phone, Regex("[^0-9]").replace(phone, ""), PhoneNumberNormalizer.normalize(phone))

    /**
     * Collapses duplicate reviews for the same phone number. Delegates to [deleteDuplicateComments]
     * (paged + chunked delete).
     */
    @Transaction
    suspend fun deduplicateComments(): Unit = deleteDuplicateComments()
}
