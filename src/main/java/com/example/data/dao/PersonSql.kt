/*
 * Builds SQL fragments, as compile-time string constants, that DAO queries splice in to compare
 * phone values by a normalized person key. Each key first strips separator characters from a phone
 * column with nested `REPLACE` calls. It then passes the stripped text through `CANONICAL_RULES`
 * to drop country or trunk prefixes. The `REVIEW_*` fragments test two such keys for equality. A
 * query that embeds a fragment must bind the matching table alias (`c`, `x`, `o`, `pc`, `callers`)
 * or parameter.
 */
package com.example.data.dao

internal object PersonSql {
    // Opening and closing halves of the `REPLACE()` chain that strips the separators a phone string may
    // carry (`+`, `-`, space, `(`, `)`, `.`, `/`). `HEAD` + an expression + `TAIL` is one full chain.
    private const val HEAD = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE("
    /**
     * Only `DIGITS_CLEAN` is assembled from `HEAD` and `TAIL`; the other chains spell the same
     * text out, so changing the separator set means editing each of them.
     */
    private const val TAIL = ",'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','')"

    // Separator-stripping chain over `callers.phone`.
    const val DIGITS_CALLERS = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(callers.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','')"

    // The same chain over an unqualified `phone` column.
    const val DIGITS_RAW = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','')"

    // The same chain over `c.phone`.
    const val DIGITS_C = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','')"

    // The same chain over `x.phone`.
    const val DIGITS_X = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(x.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','')"

    // The same chain over `o.phone`.
    const val DIGITS_OWN = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(o.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','')"

    // The same chain over `pc.phone`.
    const val DIGITS_PC = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(pc.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','')"

    // The same chain over the `:cleanPhone` query parameter.
    const val DIGITS_CLEAN = "$HEAD:cleanPhone$TAIL"

    // Maps a separator-stripped digit string `d` to its canonical form:
    //   * strings of at most 6 digits are kept as they are;
    //   * toll-free series numbers lose a leading `91` or `0` prefix;
    //   * 10-digit mobiles starting with `6`-`9` lose a leading `91` or `0` prefix;
    //   * everything else is kept as it is.
    private const val TOLL_FREE_SERIES = "'1800','1600','1860','1861','1862','1863','1880'"
    /**
     * The `WHEN` branches are tried in order and the first match wins. For "919876543210": not
     * toll-free, no leading `0`, and "9198" is not a series, so the 12-digit mobile branch gives
     * "9876543210". For "018001234567", the leading-`0` toll-free branch gives "18001234567". The
     * plain toll-free branch returns `d` unchanged.
     */
    private const val CANONICAL_RULES = """CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ($TOLL_FREE_SERIES) THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ($TOLL_FREE_SERIES) THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ($TOLL_FREE_SERIES) THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END"""

    // Person key of a phone column: values containing `@` or no digit at all are kept as stripped text,
    // anything else is canonicalized with `CANONICAL_RULES`.
    const val PERSON_KEY_C = "(SELECT CASE WHEN INSTR(c.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT $CANONICAL_RULES FROM (SELECT t AS d)) END FROM (SELECT $DIGITS_C AS t))"
    const val PERSON_KEY_CALLERS = "(SELECT CASE WHEN INSTR(callers.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT $CANONICAL_RULES FROM (SELECT t AS d)) END FROM (SELECT $DIGITS_CALLERS AS t))"
    /**
     * Being a correlated scalar subquery, the key is recomputed for every outer row.
     */
    const val PERSON_KEY_OWN = "(SELECT CASE WHEN INSTR(o.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT $CANONICAL_RULES FROM (SELECT t AS d)) END FROM (SELECT $DIGITS_OWN AS t))"
    const val PERSON_KEY_PC = "(SELECT CASE WHEN INSTR(pc.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT $CANONICAL_RULES FROM (SELECT t AS d)) END FROM (SELECT $DIGITS_PC AS t))"
    const val PERSON_KEY_X = "(SELECT CASE WHEN INSTR(x.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT $CANONICAL_RULES FROM (SELECT t AS d)) END FROM (SELECT $DIGITS_X AS t))"

    // True when the row's person key equals the `:askedKey` parameter.
    const val REVIEW_IS_THE_NUMBER = "($PERSON_KEY_C = :askedKey)"
    /**
     * `:askedKey` is compared as given, so the caller must pass an already-canonical key. Passing
     * "+91 98765 43210" never matches a stored "9876543210".
     */
    const val REVIEW_IS_THE_NUMBER_X = "($PERSON_KEY_X = :askedKey)"

    // True when the row's person key equals the person key of `callers.phone`.
    const val REVIEW_IS_THE_ROW = "($PERSON_KEY_PC = $PERSON_KEY_CALLERS)"
    /**
     * Requires both `x` and `callers` in scope.
     */
    const val REVIEW_IS_THE_ROW_X = "($PERSON_KEY_X = $PERSON_KEY_CALLERS)"
}
