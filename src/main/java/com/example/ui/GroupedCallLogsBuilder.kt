/*
 * Groups call-log entries into one row per phone number and picks each row's title, caller,
 * favorite flag and rating. Each log goes into a bucket keyed by its normalized number. If that is
 * blank, the key falls back to the regex-stripped number, then to the raw number. The newest log
 * in each bucket drives lookups in the caller directory, the fast cache and the favorites. The
 * finished rows are then sorted by the recency key of their newest log.
 */
package com.example.ui

import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.ui.screens.GroupedCallLog
import com.example.util.CallLogOrdering
import com.example.util.CallerNameRules
import com.example.util.FastCacheManager
import com.example.util.FavoriteState
import com.example.util.PhoneNumberNormalizer

/**
 * Builds grouped call rows, one per phone number, ordered by recency.
 */
class GroupedCallLogsBuilder {
    /**
     * Each scores value is a pair of rating and report count, looked up by raw number, then by
     * normalized number, then in the fast cache.
     */
    suspend operator fun invoke(
        callLogs: List<CallLogEntity>,
        callerDirectory: Map<String, CallerEntity>,
        favoriteContacts: List<CallerEntity>,
        scores: Map<String, Pair<Float, Int>>,
    ): List<GroupedCallLog> {
        // Favorite keys are built once here and reused by every group's favorite check.
        val favoriteKeys = FavoriteState.keysOf(favoriteContacts.map { it.phone })

        val isDisplayableSavedName: (String?) -> Boolean = { name -> isDisplayableName(name) }

        val groupedMap = mutableMapOf<String, MutableList<CallLogEntity>>()
        for (log in callLogs) {
            val formattedNumber = PhoneNumberNormalizer.normalize(log.phone)
            val strippedNumber = WhoCallerViewModel.CLEAN_DIGITS_PLUS_REGEX.replace(log.phone, "")

            // Two logs share a group only when their keys match exactly, so one number written in
            // different raw formats merges only if both normalize or strip to the same text.
            val normalizedKey = when {
                formattedNumber.isNotBlank() -> "PHONE_$formattedNumber"
                strippedNumber.isNotBlank() -> "PHONE_$strippedNumber"
                else -> "PHONE_${log.phone}"
            }
            groupedMap.getOrPut(normalizedKey) { mutableListOf() }.add(log)
        }

        // Logs are sorted within each group by (timestamp, id), and the groups are then sorted by
        // the same key taken from their newest log.
        return CallLogOrdering
            .sortedByRecency(
                groupedMap.map { (key, logsList) ->
                    val sortedLogs = CallLogOrdering.sortedByRecency(logsList) { log ->
                        CallLogOrdering.key(log.timestamp, log.id)
                    }
                    // getOrPut creates a list only just before adding a log to it, so every bucket
                    // reaching here holds at least one log.
                    val latestLog = sortedLogs.first()
                    val normalizedNum = PhoneNumberNormalizer.normalize(latestLog.phone)

                    // Saved display-name priority: exact → normalized → caller-id fallback.
                    // Labels like "Mobile"/"Cell" are NOT user saved names; never show as title.
                    val callerFromMap = PhoneNumberNormalizer.resolveFromMap(latestLog.phone, callerDirectory)
                    val savedByPhoneFromMap = callerFromMap
                        ?: if (normalizedNum.isNotBlank()) PhoneNumberNormalizer.resolveFromMap(normalizedNum, callerDirectory) else null
                    // A directory row is kept only when its own phone is accepted for the newest
                    // log's number; otherwise it gives neither a title source nor the row's
                    // caller.
                    val savedByPhone = savedByPhoneFromMap?.takeIf {
                        CallerNameRules.rowAnswersForNumber(it.phone, latestLog.phone)
                    }
                    // The fast-cache name is tried by raw number and then by normalized number,
                    // the same order as the directory lookup.
                    val savedByPhoneExact = FastCacheManager.getFastName(latestLog.phone)
                        ?: if (normalizedNum.isNotBlank()) FastCacheManager.getFastName(normalizedNum) else null
                    val methodNumUserLabel = sortedLogs.firstOrNull { isDisplayableSavedName(it.callerName) }?.callerName

                    val isFav = FavoriteState.isFavorite(latestLog.phone, favoriteKeys)
                    // A favorite stored in another format still matches, because its normalized
                    // phone is also compared.
                    val matchingFav = if (isFav) {
                        favoriteContacts.firstOrNull { fav ->
                            fav.phone == latestLog.phone || fav.phone == normalizedNum ||
                                (normalizedNum.isNotBlank() && PhoneNumberNormalizer.normalize(fav.phone) == normalizedNum)
                        }
                    } else null

                    // Sources are added in priority order: fast cache, directory row, favorite,
                    // then each displayable log caller name in sorted order; the flag is false for
                    // log names.
                    val resolutionSources = buildList<Pair<String?, Boolean>> {
                        add(savedByPhoneExact to true)
                        add(savedByPhone?.name to (savedByPhone?.isContact == true))
                        add(matchingFav?.name to true)
                        sortedLogs.forEach { log ->
                            if (isDisplayableSavedName(log.callerName)) add(log.callerName to false)
                        }
                    }
                    // Example: with a blank normalized number, a raw phone of "Unknown" or blank
                    // becomes "Unknown Caller", and any other raw value is formatted for display.
                    val normalizedPhone = if (normalizedNum.isNotBlank()) {
                        PhoneNumberNormalizer.formatDisplay(normalizedNum)
                    } else {
                        latestLog.phone
                            .takeIf { it.isNotBlank() && it != "Unknown" }
                            ?.let { PhoneNumberNormalizer.formatDisplay(it) }
                            ?: "Unknown Caller"
                    }
                    val title = FastCacheManager.resolveCanonicalName(
                        phone = latestLog.phone,
                        candidates = resolutionSources.mapNotNull { (name, isContact) -> name?.let { it to isContact } },
                        fallback = normalizedPhone,
                    )

                    val bestMatches = savedByPhone ?: matchingFav
                    val scoreData = scores[latestLog.phone]
                        ?: (if (normalizedNum.isNotBlank()) scores[normalizedNum] else null)
                        ?: FastCacheManager.getOptimisticRating(latestLog.phone)
                    // With a score but no match, a placeholder caller is built from the raw number
                    // and title so the rating still reaches the row; with no score the match
                    // passes through, possibly null.
                    val finalMatches = if (scoreData != null) {
                        (bestMatches ?: CallerEntity(latestLog.phone, title)).copy(
                            rating = scoreData.first, ratingsCount = scoreData.second
                        )
                    } else bestMatches

                    GroupedCallLog(
                        groupKey = key,
                        displayName = title,
                        canonicalPhone = normalizedNum,
                        rawPhone = latestLog.phone,
                        caller = finalMatches,
                        isFavorite = isFav,
                        latestLog = latestLog,
                        allLogs = sortedLogs
                    )
                }
            ) { group -> CallLogOrdering.key(group.latestLog.timestamp, group.latestLog.id) }
    }

    private fun isDisplayableName(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        val n = name.trim()
        // Every check runs on the trimmed name and ignores case, so " mobile " is rejected, as is
        // any name starting with "Verified User".
        if (n.equals("Unknown", true) || n.equals("Unknown Caller", true) ||
            n.equals("Unknown Number", true) || n.equals("Private Number", true) ||
            n.equals("Outgoing Call", true) || n.equals("Incoming Call", true) ||
            n.equals("Missed Call", true) || n.equals("Calling\u2026", true) ||
            n.equals("Mobile", true) || n.equals("Cell", true) ||
            n.startsWith("Verified User", true) ||
            n.equals("Verified User", true) || n.equals("Verified Caller", true) ||
            n.equals("Verified Contact", true) || n.equals("null", true)
        ) return false
        // Reject strings matching the invalid-name pattern.
        if (WhoCallerViewModel.INVALID_NAME_REGEX.matches(n)) return false
        // A name needs at least one letter, digit, other-symbol (e.g. emoji) or surrogate char.
        if (n.none { ch ->
                ch.isLetterOrDigit() || Character.getType(ch) == Character.OTHER_SYMBOL.toInt() ||
                    Character.isSurrogate(ch)
            }
        ) return false
        return true
    }
}
