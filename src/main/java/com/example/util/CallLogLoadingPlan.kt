/*
 * Plans how call history is loaded from the phone and shown: it sizes and offsets pages, walks
 * cursor-keyed pages, and merges or groups loaded calls by recency through CallLogOrdering. It
 * judges whether held history is behind the phone by comparing newest call dates, chooses where a
 * refresh read starts, and turns outcomes into user messages. walkPages drives loading: the caller
 * supplies a page reader and a sink, and the loop stops on an empty, repeated or short page, a
 * failed read, or after MAX_PAGES pages. Device call rows are also cleaned here by mapping type
 * codes, filtering placeholder numbers and picking a display name.
 */
package com.example.util

import com.example.data.model.CallType

object CallLogLoadingPlan {

    const val PAGE_SIZE = 1_000

    const val BUSY_PHONE_HISTORY = PAGE_SIZE

    const val MAX_PAGES = 64

    /**
     * Negative counts clamp to zero, so callers never plan a negative number of rows.
     */
    fun firstLoadRows(totalRows: Int): Int =
        totalRows.coerceAtLeast(0)

    fun refreshRows(callsSinceLastLoad: Int): Int =
        callsSinceLastLoad.coerceAtLeast(0)

    

    /**
     * Offsets start at zero and step by pageSize, with at most MAX_PAGES entries. A pageSize below
     * 1 becomes 1, and a negative total gives an empty list. Example: 2,500 rows at 1,000 give 0,
     * 1000 and 2000.
     */
    fun pageOffsets(totalRows: Int, pageSize: Int = PAGE_SIZE): List<Int> {
        val step = pageSize.coerceAtLeast(1)
        val rows = totalRows.coerceAtLeast(0)
        return buildList(capacity = (rows + step - 1) / step) {
            var offset = 0
            while (offset < rows && size < MAX_PAGES) {
                add(offset)
                offset += step
            }
        }
    }

    /**
     * Counts the offsets, so the result is capped at MAX_PAGES too: 64,001 rows give 64, not 65.
     */
    fun pagesFor(totalRows: Int, pageSize: Int = PAGE_SIZE): Int = pageOffsets(totalRows, pageSize).size

    /**
     * Only a page shorter than the page size counts as last. A full page of exactly 1,000 rows
     * does not, so the walk reads once more.
     */
    fun isLastPage(rowsInPage: Int, pageSize: Int = PAGE_SIZE): Boolean =
        rowsInPage < pageSize.coerceAtLeast(1)

    fun isComplete(rowsLoaded: Int, totalRows: Int): Boolean =
        rowsLoaded >= totalRows.coerceAtLeast(0)

    

    fun <T> mergePages(
        pages: List<List<T>>,
        keyOf: (T) -> CallLogOrdering.Key,
        identityOf: (T) -> String,
    ): List<T> = CallLogOrdering.mergedByRecency(pages, keyOf = keyOf, identityOf = identityOf)

    fun <T> groupByPerson(
        calls: List<T>,
        personKeyOf: (T) -> String,
        keyOf: (T) -> CallLogOrdering.Key,
    ): List<PersonRow<T>> {
        // Each person's calls are sorted newest first with keyOf, so the first one becomes
        // latestCall. groupBy never yields an empty group, so first() always has an element.
        val rows = calls
            .groupBy { personKeyOf(it) }
            .map { (personKey, group) ->
                val newestFirst = CallLogOrdering.sortedByRecency(group, keyOf)
                PersonRow(
                    personKey = personKey,
                    latestCall = newestFirst.first(),
                    calls = newestFirst,
                )
            }
        // People are then ordered by their newest call, so the person with the most recent call
        // comes first.
        return CallLogOrdering.sortedByRecency(rows) { keyOf(it.latestCall) }
    }

    data class PersonRow<T>(
        val personKey: String,
        val latestCall: T,
        val calls: List<T>,
    ) {
        val callCount: Int get() = calls.size
    }

    

    /**
     * Marks the last row read. Rows before it by date, then by id, belong to the next page, as
     * comesBefore decides.
     */
    data class HistoryCursor(val date: Long, val id: Long)

    /**
     * rowsFromPhone defaults to -1 when the reader gives no raw count. walkPages then skips the
     * short-page check.
     */
    data class HistoryPage<T>(
        val rows: List<T>,
        val cursor: HistoryCursor?,
        val rowsFromPhone: Int = -1,
    )

    enum class HistoryReadOutcome {
        COMPLETE,
        COULD_NOT_READ,
        MORE_THAN_ONE_LOAD,
    }

    /**
     * Compares date first and breaks ties with id, so calls with the same timestamp still have a
     * strict order. Example: with cursor (500, 9), call (500, 7) comes before it and (500, 9) does
     * not.
     */
    fun comesBefore(callDate: Long, callId: Long, cursor: HistoryCursor): Boolean =
        callDate < cursor.date || (callDate == cursor.date && callId < cursor.id)

    fun messageFor(outcome: HistoryReadOutcome): String = when (outcome) {
        HistoryReadOutcome.COMPLETE ->
            "Your call history is up to date."
        HistoryReadOutcome.COULD_NOT_READ ->
            "We could not read the call history on this phone. The calls already in the app are safe."
        HistoryReadOutcome.MORE_THAN_ONE_LOAD ->
            "There is more call history on this phone than we could bring in at once. " +
                "Open WhoCaller again to bring in the rest."
    }

    // Reads pages one after another until the history runs out, stops advancing, or MAX_PAGES is reached.
    suspend fun <T> walkPages(
        readPage: suspend (HistoryCursor?) -> HistoryPage<T>?,
        onPage: suspend (List<T>) -> Unit,
    ): HistoryReadOutcome {
        var cursor: HistoryCursor? = null
        var pages = 0
        while (pages < MAX_PAGES) {
            // A null page ends the walk, but pages already handed to onPage stay delivered.
            val page = readPage(cursor) ?: return HistoryReadOutcome.COULD_NOT_READ
            if (page.rows.isEmpty()) return HistoryReadOutcome.COMPLETE
            onPage(page.rows)
            pages++
            val next = page.cursor ?: return HistoryReadOutcome.COMPLETE
            // A cursor equal to the one just used would read the same page again forever, so the
            // walk ends here.
            if (next == cursor) return HistoryReadOutcome.COMPLETE
            // Applies only when the reader reports a raw count. Fewer than PAGE_SIZE rows from the
            // phone means nothing is left.
            if (page.rowsFromPhone >= 0 && isLastPage(page.rowsFromPhone)) return HistoryReadOutcome.COMPLETE
            cursor = next
        }
        // Reached only after MAX_PAGES pages that each had rows and a new cursor, so history may
        // remain for a later load.
        return HistoryReadOutcome.MORE_THAN_ONE_LOAD
    }

    data class CallLogFreshness(
        val newestOnPhone: Long?,
        val newestHeld: Long?,
        val phoneHistoryRead: Boolean,
    )

    enum class CallLogFreshnessState { BRINGING_IN, UP_TO_DATE, BEHIND }

    /**
     * The checks run in this order. Unread history always means BRINGING_IN. An empty phone log
     * counts as current. Holding nothing means behind. Example: phone newest 2000 with held 1500
     * gives BEHIND, and held 2000 gives UP_TO_DATE.
     */
    fun stateOf(freshness: CallLogFreshness): CallLogFreshnessState = when {
        !freshness.phoneHistoryRead -> CallLogFreshnessState.BRINGING_IN
        freshness.newestOnPhone == null -> CallLogFreshnessState.UP_TO_DATE
        freshness.newestHeld == null -> CallLogFreshnessState.BEHIND
        freshness.newestHeld < freshness.newestOnPhone -> CallLogFreshnessState.BEHIND
        else -> CallLogFreshnessState.UP_TO_DATE
    }

    
    fun isShowingTheCurrentHistory(freshness: CallLogFreshness): Boolean =
        stateOf(freshness) == CallLogFreshnessState.UP_TO_DATE

    
    /**
     * True before the first read and whenever the held calls are older than the phone's newest
     * call.
     */
    fun shouldReadThePhoneHistory(freshness: CallLogFreshness): Boolean =
        !freshness.phoneHistoryRead || stateOf(freshness) == CallLogFreshnessState.BEHIND

    fun messageFor(state: CallLogFreshnessState): String = when (state) {
        CallLogFreshnessState.BRINGING_IN ->
            "Bringing in your latest calls."
        CallLogFreshnessState.UP_TO_DATE ->
            "Your call history is up to date."
        CallLogFreshnessState.BEHIND ->
            "Your latest calls are on their way."
    }

    /**
     * A negative windowMs counts as zero, so the start is never after now.
     */
    fun windowStart(now: Long, windowMs: Long): Long = now - windowMs.coerceAtLeast(0L)

    fun coversNewestCall(windowStart: Long, newestOnPhone: Long?): Boolean =
        newestOnPhone == null || newestOnPhone >= windowStart

    /**
     * Moves the start back to the phone's newest call when that call is older than the time
     * window, so the window always includes it. Example: now 10,000, window 1,000 and newest 8,000
     * give a start of 8,000 instead of 9,000.
     */
    fun windowStartReaching(now: Long, windowMs: Long, newestOnPhone: Long?): Long {
        val timeWindow = windowStart(now, windowMs)
        return if (newestOnPhone != null && !coversNewestCall(timeWindow, newestOnPhone)) {
            newestOnPhone
        } else {
            timeWindow
        }
    }

    fun refreshStartDate(newestDateRead: Long): Long = newestDateRead

    fun refreshWindowStart(
        newestDateRead: Long?,
        callsInWindowNow: Int,
        callsInWindowAtLastRead: Int?,
        windowStart: Long,
    ): Long {
        // Reading only from the newest date read needs a count saved at the last read and no drop
        // in calls since then. Example: 40 now against 42 before falls back to windowStart.
        val readsCanTellWhatIsNewer =
            newestDateRead != null &&
                callsInWindowAtLastRead != null &&
                callsInWindowNow >= callsInWindowAtLastRead
        return if (readsCanTellWhatIsNewer) refreshStartDate(newestDateRead) else windowStart
    }

    /**
     * For a COMPLETE outcome, zero or fewer arrivals report the history as already current. The
     * other outcomes reuse the outcome message.
     */
    fun importSummaryMessage(arrived: Int, outcome: HistoryReadOutcome): String = when (outcome) {
        HistoryReadOutcome.COMPLETE ->
            if (arrived > 0) "Brought in $arrived calls from your phone."
            else "Your call history is already up to date."
        HistoryReadOutcome.COULD_NOT_READ,
        HistoryReadOutcome.MORE_THAN_ONE_LOAD -> messageFor(outcome)
    }

    

    object DeviceCallType {
        const val INCOMING = 1
        const val OUTGOING = 2
        const val MISSED = 3
        const val VOICEMAIL = 4
        const val REJECTED = 5
        const val BLOCKED = 6
        const val ANSWERED_EXTERNALLY = 7
    }

    private const val MIN_CALL_NUMBER_DIGITS = 3
    const val PRIVATE_CALLER_NAME = "Private Number"

    /**
     * Matched against the trimmed, lowercased number or cached name, so "  Unknown " counts as a
     * placeholder.
     */
    private val PRIVATE_NUMBER_WORDS = setOf(
        "private number",
        "private",
        "unknown",
        "unknown number",
        "unknown caller",
        "restricted",
        "restrictid",
        "withheld",
        "withheld number",
        "anonymous",
        "no name",
        "not provided",
        "blocked number",
        "no caller id",
    )

    fun callTypeFor(deviceType: Int): CallType = CallLogTypeMapping.map(deviceType, -1)

    fun callTypeFor(
        deviceType: Int,
        durationSeconds: Int,
        isBlocked: Boolean = false,
    ): CallType = CallLogTypeMapping.map(deviceType, durationSeconds, isBlocked)

    /**
     * Rejects blank input, placeholder words and strings with fewer than MIN_CALL_NUMBER_DIGITS
     * digits. Example: "12" fails, while "+1 (555)" has four digits and passes.
     */
    fun hasUsableNumber(rawNumber: String?): Boolean {
        val number = rawNumber?.trim().orEmpty()
        if (number.isEmpty()) return false

        val phraseKey = number.lowercase()
        if (phraseKey in PRIVATE_NUMBER_WORDS) return false

        return number.count { it.isDigit() } >= MIN_CALL_NUMBER_DIGITS
    }

    private val NON_NUMBER_CHARACTERS = "[^\\d+]".toRegex()

    /**
     * After the usability check, every character except digits and plus signs is removed, so "+1
     * (555) 010" becomes "+1555010". An unusable number gives an empty string.
     */
    fun deviceCallPhone(rawNumber: String?): String {
        if (!hasUsableNumber(rawNumber)) return ""
        return rawNumber.orEmpty()
            .trim()
            .replace(NON_NUMBER_CHARACTERS, "")
            .ifBlank { "" }
    }

    /**
     * A stored name wins unless it is blank, a placeholder word or a generic call label. Otherwise
     * a usable number gives an empty name, so a caller can show the number instead, and anything
     * else gets PRIVATE_CALLER_NAME.
     */
    fun deviceCallName(rawNumber: String?, cachedName: String?): String {
        val stored = cachedName?.trim().orEmpty()
        if (
            stored.isNotEmpty() &&
            stored.lowercase() !in PRIVATE_NUMBER_WORDS &&
            stored.lowercase() !in arrayOf("missed call", "incoming call", "outgoing call", "calling...")
        ) {
            return stored
        }

        if (hasUsableNumber(rawNumber)) return ""
        return PRIVATE_CALLER_NAME
    }
}
