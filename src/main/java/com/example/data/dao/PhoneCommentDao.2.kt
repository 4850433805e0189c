/*
 * Builds, as string constants, the SQL fragments that sort rows of phone_comments into three
 * groups: the signed-in account's own reviews, negative-id directory rows that repeat one of those
 * reviews, and everyone else. A reviewer key fragment then folds the first two groups into one
 * identity. Each fragment comes twice, once for rows named c and once for rows named x, and each
 * pair must stay word-for-word alike apart from the alias. Any query that embeds them must bind
 * :accountName and :legacyAuthorName already lowercased and trimmed, because they are compared
 * with LOWER(TRIM(authorName)); the key fragments also need :ownReviewerKey. A small helper picks
 * the number text to file under, falling back from the cleaned number to the raw one and then to
 * the last ten digits.
 */
package com.example.data.dao

import com.example.data.model.ContactKeyRules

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
