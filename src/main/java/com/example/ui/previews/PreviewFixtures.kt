/*
 * Supplies a fixed set of sample callers and call logs for Compose previews. The caller list is
 * the source for callerMap, favouriteCallers and blockedCallers, which are all built once when the
 * object first initialises. logsFor instead filters the log list on every call. Every log
 * timestamp is computed from FIXED_NOW and the unit constants, so previews show the same relative
 * times whenever they run. Logs are tied to callers only by an exact match on the phone string.
 */
package com.example.ui.previews

import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.CallerEntity

/**
 * Static sample callers and call logs for the Compose previews.
 */
object PreviewFixtures {

    // Time units used to build the sample timestamps relative to FIXED_NOW.
    private const val MINUTE = 60_000L
    private const val HOUR = 3_600_000L
    /**
     * All three units are in milliseconds and must stay consistent, so DAY equals 24 * HOUR and
     * 1440 * MINUTE; changing one alone would skew every relative timestamp below.
     */
    private const val DAY = 86_400_000L

    /** Reference time that all sample call-log timestamps are relative to. */
    const val FIXED_NOW: Long = 1_763_520_000_000L

    /**
     * The six callers cover a favourite saved contact, a verified service, two spam numbers with
     * categories, a bare entry that relies on the constructor's defaults, and a blocked number.
     * Phones must stay unique because callerMap uses associateBy, which keeps only the last caller
     * for a repeated key.
     */
    val sampleCallers: List<CallerEntity> = listOf(
        CallerEntity(
            phone = "+919876543210",
            name = "Aarav Sharma",
            isVerified = true,
            tag = "Family",
            location = "Bengaluru, Karnataka",
            carrier = "Airtel",
            isFavorite = true,
            isContact = true,
            totalCallsCount = 1,
            notes = "Neighbour in Indiranagar",
            rating = 4.6f,
            ratingsCount = 128,
            spamCount = 42
        ),
        CallerEntity(
            phone = "+919812345678",
            name = "Sunrise Hospital",
            isVerified = true,
            tag = "Service",
            location = "Koramangala, Bengaluru",
            carrier = "Unknown",
            rating = 4.1f,
            ratingsCount = 64,
            spamCount = 7
        ),
        CallerEntity(
            phone = "+919700000001",
            name = "Loan Desk",
            isSpam = true,
            spamCategory = "Financial Fraud",
            spamScore = 14,
            tag = "Spam",
            location = "Unknown Location",
            carrier = "Telecom Cloud",
            rating = 1.2f,
            ratingsCount = 9,
            spamCount = 14
        ),
        CallerEntity(
            phone = "+919700000002",
            name = "Delivery Alert",
            isSpam = true,
            spamCategory = "Delivery Scam",
            spamScore = 5,
            tag = "Spam",
            location = "Unknown Location",
            carrier = "Unknown",
            rating = 1.6f,
            ratingsCount = 4,
            spamCount = 5
        ),
        CallerEntity(
            phone = "+919700000003",
            name = "Unknown Caller",
            location = "Unknown Location",
            carrier = "Unknown"
        ),
        CallerEntity(
            phone = "+919812345679",
            name = "Cafe Corner",
            tag = "Blocked",
            location = "Indiranagar, Bengaluru",
            carrier = "Unknown",
            isBlocked = true,
            rating = 2.1f,
            ratingsCount = 3,
            spamCount = 11
        )
    )

    /**
     * Entries run newest first, ids 1 to 8 are unique, and missed and blocked calls have zero
     * duration. Every phone here also appears in sampleCallers, so callerMap finds a caller for
     * each log. For example, entry 6 sits at FIXED_NOW - DAY - 2 * HOUR, which is 93_600_000 ms or
     * 26 hours before the reference time.
     */
    val sampleCallLogs: List<CallLogEntity> = listOf(
        CallLogEntity(
            id = 1L,
            phone = "+919876543210",
            callerName = "Aarav Sharma",
            callType = CallType.INCOMING,
            timestamp = FIXED_NOW - 12 * MINUTE,
            durationSeconds = 95,
            location = "Bengaluru, Karnataka",
            tag = "Family"
        ),
        CallLogEntity(
            id = 2L,
            phone = "+919700000001",
            callerName = "Loan Desk",
            callType = CallType.INCOMING,
            timestamp = FIXED_NOW - 48 * MINUTE,
            durationSeconds = 22,
            isSpam = true,
            spamCategory = "Financial Fraud",
            location = "Unknown",
            tag = "Spam"
        ),
        CallLogEntity(
            id = 3L,
            phone = "+919812345678",
            callerName = "Sunrise Hospital",
            callType = CallType.OUTGOING,
            timestamp = FIXED_NOW - 2 * HOUR,
            durationSeconds = 180,
            location = "Koramangala, Bengaluru",
            tag = "Service"
        ),
        CallLogEntity(
            id = 4L,
            phone = "+919700000002",
            callerName = "Delivery Alert",
            callType = CallType.MISSED,
            timestamp = FIXED_NOW - 5 * HOUR,
            durationSeconds = 0,
            isSpam = true,
            spamCategory = "Delivery Scam",
            location = "Unknown",
            tag = "Spam"
        ),
        CallLogEntity(
            id = 5L,
            phone = "+919700000003",
            callerName = "Unknown Caller",
            callType = CallType.MISSED,
            timestamp = FIXED_NOW - 9 * HOUR,
            durationSeconds = 0,
            location = "Unknown",
            tag = "Unknown"
        ),
        CallLogEntity(
            id = 6L,
            phone = "+919876543210",
            callerName = "Aarav Sharma",
            callType = CallType.OUTGOING,
            timestamp = FIXED_NOW - DAY - 2 * HOUR,
            durationSeconds = 340,
            location = "Bengaluru, Karnataka",
            tag = "Family"
        ),
        CallLogEntity(
            id = 7L,
            phone = "+919812345679",
            callerName = "Cafe Corner",
            callType = CallType.BLOCKED,
            timestamp = FIXED_NOW - 2 * DAY,
            durationSeconds = 0,
            location = "Indiranagar, Bengaluru",
            tag = "Blocked"
        ),
        CallLogEntity(
            id = 8L,
            phone = "+919812345678",
            callerName = "Sunrise Hospital",
            callType = CallType.INCOMING,
            timestamp = FIXED_NOW - 3 * DAY,
            durationSeconds = 45,
            location = "Koramangala, Bengaluru",
            tag = "Service"
        )
    )

    /** Sample callers keyed by phone. */
    val callerMap: Map<String, CallerEntity> = sampleCallers.associateBy { it.phone }

    /**
     * Both filters keep sampleCallers order. With the current data, favouriteCallers holds only
     * the first caller and blockedCallers only the last one.
     */
    val favouriteCallers: List<CallerEntity> = sampleCallers.filter { it.isFavorite }
    val blockedCallers: List<CallerEntity> = sampleCallers.filter { it.isBlocked }

    /**
     * Scans the whole log list on each call and returns matches in list order, newest first. The
     * match is exact, so a differently formatted number or an unknown one gives an empty list. For
     * example, the hospital's number returns ids 3 and 8.
     */
    fun logsFor(phone: String): List<CallLogEntity> =
        sampleCallLogs.filter { it.phone == phone }
}
