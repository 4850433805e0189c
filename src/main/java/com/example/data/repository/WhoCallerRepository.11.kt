/*
 * Reads calls from the device call log provider, turns them into stored call-log entities and
 * keeps the store from holding the same call twice. Provider rows are read newest first in pages
 * of 1000, with a keyset cursor of date and _id. Each row's number, name, type, duration and SIM
 * columns are normalized into a DeviceCall. Before import, stored logs that share a phone spelling
 * and fall in a widened time window are fetched and compared with CallLogOrdering.isSameCall.
 * Stored logs that match an earlier one are deleted, and the public imports run on Dispatchers.IO.
 */
package com.example.data.repository

import android.content.Context
import android.database.Cursor
import android.provider.CallLog
import com.example.data.dao.CallLogDao
import com.example.data.model.CallLogEntity
import com.example.util.CallLogLoadingPlan
import com.example.util.CallLogOrdering
import com.example.util.PhoneNumberNormalizer
import com.example.util.SimManagerHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WhoCallerRepository(private val callLogDao: CallLogDao) {

    /** Fetches the held logs sharing a phone spelling with [calls] in a widened timestamp
     *  window and returns only the calls that none of them match (duration-aware de-dup). */
    private suspend fun callsNotHeldYet(calls: List<CallLogEntity>): List<CallLogEntity> {
        // An empty batch is returned as is, with no DAO query.
        if (calls.isEmpty()) return calls
        val spellings = LinkedHashSet<String>()
        var minTs = Long.MAX_VALUE
        var maxTs = Long.MIN_VALUE
        var maxDurationSec = 0
        for (c in calls) {
            // Every spelling of every phone is gathered, so a stored log written with another
            // spelling of the same number is still fetched; LinkedHashSet drops repeated
            // spellings.
            spellings.addAll(CallLogOrdering.phoneSpellings(c.phone))
            if (c.timestamp < minTs) minTs = c.timestamp
            if (c.timestamp > maxTs) maxTs = c.timestamp
            if (c.durationSeconds > maxDurationSec) maxDurationSec = c.durationSeconds
        }
        // With no spelling to look up, nothing can match, so every call counts as new.
        if (spellings.isEmpty()) return calls
        // With a longest duration of 120 s, spanMs is 120000 + 300000 = 420000, so the query
        // covers minTs - 420000 to maxTs + 420000.
        val spanMs = (maxDurationSec.coerceAtLeast(0) * 1000L) + (5 * 60 * 1000L)
        val held = callLogDao.getCallLogsForPhonesBetween(
            spellings.toList(), minTs - spanMs, maxTs + spanMs
        )
        if (held.isEmpty()) return calls
        // Each candidate is checked against every fetched log, and the surviving calls keep their
        // input order.
        return calls.filterNot { candidate ->
            held.any { existing ->
                CallLogOrdering.isSameCall(
                    existing.phone, existing.timestamp, existing.durationSeconds,
                    existing.callType.name,
                    candidate.phone, candidate.timestamp, candidate.durationSeconds,
                    candidate.callType.name
                )
            }
        }
    }

    /** Builds an "is this device call already held?" check: fetches the existing logs
     *  sharing one of the rows' phone spellings in a timestamp window around the rows,
     *  removes duplicate spellings among them, and matches rows with the same normalized
     *  identity + duration evidence used elsewhere. */
    private suspend fun alreadyHeldCalls(rows: List<DeviceCall>): (DeviceCall) -> Boolean {
        // With no rows, the returned check answers false for any row and the DAO is not queried.
        if (rows.isEmpty()) return { false }
        // minOf and maxOf are safe here because rows is non-empty.
        val minTs = rows.minOf { it.date }
        val maxTs = rows.maxOf { it.date }
        val spellings = rows.flatMap { CallLogOrdering.phoneSpellings(it.phone) }.toSet()
        if (spellings.isEmpty()) return { false }
        // For example, a longest duration of 30 s widens each side by 330000 ms.
        val maxDurationSec = rows.maxOf { it.durationSeconds }
        // Widen each side by the longest call duration plus five minutes.
        val spanMs = (maxDurationSec.coerceAtLeast(0) * 1000L) + (5 * 60 * 1000L)
        val existing = callLogDao.getCallLogsForPhonesBetween(
            spellings.toList(), minTs - spanMs, maxTs + spanMs
        )
        if (existing.isEmpty()) return { false }
        // This deletes stored duplicates from the database, but the in-memory list still holds
        // them; they match the same rows as their kept twin, so the check below gives the same
        // answers.
        removeSecondSpellings(existing)
        // The closure captures the fetched list, so calling it later does no further database
        // work.
        return { row ->
            existing.any { e ->
                CallLogOrdering.isSameCall(
                    e.phone, e.timestamp, e.durationSeconds, e.callType.name,
                    row.phone, row.date, row.durationSeconds, row.callType.name
                )
            }
        }
    }

    /** Deletes stored logs that match an earlier kept log as the same call, so several
     *  spellings of one call's phone number collapse to a single log. */
    private suspend fun removeSecondSpellings(rows: List<CallLogEntity>) {
        if (rows.size < 2) return
        val kept = ArrayList<CallLogEntity>(rows.size)
        val toDelete = ArrayList<Long>()
        // Rows are visited oldest first, so the earliest log of each matching group is kept and
        // later ones are marked for deletion.
        for (row in rows.sortedBy { it.timestamp }) {
            // A row is compared only with logs already kept, never with logs already marked for
            // deletion.
            val isSecondSpelling = kept.any { k ->
                CallLogOrdering.isSameCall(
                    k.phone, k.timestamp, k.durationSeconds, k.callType.name,
                    row.phone, row.timestamp, row.durationSeconds, row.callType.name
                )
            }
            if (isSecondSpelling) toDelete.add(row.id) else kept.add(row)
        }
        // All matches go in one delete call, which is skipped when nothing matched.
        if (toDelete.isNotEmpty()) callLogDao.deleteCallLogsByIds(toDelete)
    }

    private fun readDeviceHistoryPage(
        context: Context,
        lowerBound: Long?,
        cursor: CallLogLoadingPlan.HistoryCursor?
    ): CallLogLoadingPlan.HistoryPage<DeviceCall>? {
        // A null result means every projection failed and is passed on to the caller; otherwise at
        // most 1000 rows come back.
        val page = queryDeviceCalls(context, lowerBound, cursor, 1000) ?: return null
        // A null cursor on an empty page tells the caller there is nothing older to read.
        if (page.isEmpty()) return CallLogLoadingPlan.HistoryPage(emptyList(), null)

        // If any row lacks _id, fall back to a single scan without cursor or limit
        // instead of deriving a timestamp cursor that could skip same-date rows.
        if (page.any { it.id <= 0L }) {
            // This rereads the whole range above lowerBound in one result, again with a null
            // cursor so paging stops.
            val unordered = queryDeviceCalls(context, lowerBound, null, null) ?: return null
            return CallLogLoadingPlan.HistoryPage(unordered, null)
        }

        // The page is sorted by date and _id descending, so its last row is the oldest. With date
        // 1000 and id 42, the next query asks for date < 1000, or date = 1000 with _id < 42.
        val last = page.last()
        return CallLogLoadingPlan.HistoryPage(page, CallLogLoadingPlan.HistoryCursor(last.date, last.id))
    }

    private fun queryDeviceCalls(
        context: Context,
        lowerBound: Long?,
        cursor: CallLogLoadingPlan.HistoryCursor?,
        limit: Int?
    ): List<DeviceCall>? {
        val selectionArgs = mutableListOf<String>()
        val clauses = mutableListOf<String>()
        lowerBound?.let {
            clauses.add("${CallLog.Calls.DATE} >= ?")
            selectionArgs.add(it.toString())
        }
        cursor?.let {
            // This keyset condition matches the sort order below, so rows sharing a date are split
            // by _id and none are skipped or repeated across pages.
            clauses.add("(${CallLog.Calls.DATE} < ? OR (${CallLog.Calls.DATE} = ? AND ${CallLog.Calls._ID} < ?))")
            selectionArgs.add(it.date.toString())
            selectionArgs.add(it.date.toString())
            selectionArgs.add(it.id.toString())
        }
        val order = buildString {
            append("${CallLog.Calls.DATE} DESC, ${CallLog.Calls._ID} DESC")
            // The limit is carried in the sort-order string because this query call has no
            // separate limit argument.
            if (limit != null) append(" LIMIT $limit")
        }
        // Null selection and arguments ask the provider for every row.
        val selection = clauses.takeIf { it.isNotEmpty() }?.joinToString(" AND ")
        val selectionArgsArray = selectionArgs.takeIf { it.isNotEmpty() }?.toTypedArray()
        // A null projection is tried first so that all columns, including the optional SIM
        // columns, come back. If that query throws or returns null, the query is repeated with
        // DEVICE_CALL_PROJECTION.
        val projections = listOf(null, DEVICE_CALL_PROJECTION)
        for (projection in projections) {
            val queried = try {
                context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgsArray,
                    order
                )
            } catch (_: Exception) {
                null
            }
            // use closes the cursor after reading; a null cursor moves on to the next projection.
            val results = queried?.use { readDeviceCallRows(it) }
            if (results != null) return results
        }
        return null
    }

    private fun readDeviceCallRows(c: Cursor): List<DeviceCall> {
        val numIdx = c.getColumnIndex(CallLog.Calls.NUMBER)
        val nameIdx = c.getColumnIndex(CallLog.Calls.CACHED_NAME)
        val typeIdx = c.getColumnIndex(CallLog.Calls.TYPE)
        val dateIdx = c.getColumnIndex(CallLog.Calls.DATE)
        val durIdx = c.getColumnIndex(CallLog.Calls.DURATION)
        // phoneAccountId is read from subscription_id. When sub_id is absent, subscriptionId falls
        // back to the same column.
        val subscriptionIdIdx = c.getColumnIndex("subscription_id").takeIf { it >= 0 }
        // SIM columns differ between devices; take the first one present.
        val subIdIdx = c.getColumnIndex("sub_id").takeIf { it >= 0 }
            ?: c.getColumnIndex("subscription_id").takeIf { it >= 0 }
        val simIdIdx = c.getColumnIndex("sim_id").takeIf { it >= 0 }
            ?: c.getColumnIndex("simid").takeIf { it >= 0 }
            ?: c.getColumnIndex("sim_slot_index").takeIf { it >= 0 }
            ?: c.getColumnIndex("slot_id").takeIf { it >= 0 }
        val idIdx = c.getColumnIndex(CallLog.Calls._ID).takeIf { it >= 0 }

        val rows = mutableListOf<DeviceCall>()
        while (c.moveToNext()) {
            // A missing number column gives an empty number rather than null.
            val rawNumber = numIdx.takeIf { it >= 0 }?.let { c.getString(it) } ?: ""
            val normalized = CallLogLoadingPlan.deviceCallPhone(rawNumber)
            val rawCachedName = nameIdx.takeIf { it >= 0 }?.let { c.getString(it) }.orEmpty()
            val cachedName = PhoneNumberNormalizer.cleanCallerName(rawCachedName)
            // Absent columns default to an incoming type, the current time and a zero duration.
            val type = if (typeIdx >= 0) c.getInt(typeIdx) else CallLog.Calls.INCOMING_TYPE
            val timestamp = if (dateIdx >= 0) c.getLong(dateIdx) else System.currentTimeMillis()
            val duration = if (durIdx >= 0) c.getInt(durIdx) else 0
            val callType = CallLogLoadingPlan.callTypeFor(type)
            // The id is 0 when the _id column is absent, which sends readDeviceHistoryPage to its
            // unpaged fallback.
            rows.add(
                DeviceCall(
                    date = timestamp,
                    id = idIdx?.let { c.getLong(it) } ?: 0L,
                    phone = normalized,
                    callerName = CallLogLoadingPlan.deviceCallName(rawNumber, cachedName),
                    callType = callType,
                    durationSeconds = duration,
                    phoneAccountId = subscriptionIdIdx?.let { c.getString(it) },
                    subscriptionId = subIdIdx?.let { c.getString(it) },
                    simId = simIdIdx?.let { c.getString(it) }
                )
            )
        }
        return rows
    }

    /** Caches `resolveSimSlot` in [simSlots] per distinct account-id tuple. */
    private fun DeviceCall.toCallLogEntity(
        context: Context,
        simSlots: HashMap<String, Int>
    ): CallLogEntity {
        // Null parts become the text "null" in the key, so ids null, "5" and null give the key
        // "null|5|null".
        val slotKey = "$phoneAccountId|$subscriptionId|$simId"
        val simSlot = simSlots.getOrPut(slotKey) {
            SimManagerHelper.resolveSimSlot(context, phoneAccountId, subscriptionId, simId)
        }
        return CallLogEntity(
            phone = phone,
            callerName = callerName,
            callType = callType,
            timestamp = date,
            durationSeconds = durationSeconds,
            simLabel = "",
            simSlot = simSlot
        )
    }

    /**
     * The identity is built from phone, date and call type only; duration is not part of it.
     */
    private fun deviceCallIdentity(call: DeviceCall): String =
        CallLogOrdering.callIdentity(call.phone, call.date, call.callType.name)

    /** Imports the 5 most recent call logs from the phone's Call Log provider. */
    suspend fun quickImportTop5CallLogs(context: Context): Int = withContext(Dispatchers.IO) {
        // The limit of 5 goes into the plan that quickImportDeviceCalls works from; its Int result
        // is returned as the count.
        val plan = CallLogQuickImportPlan.forLimit(5)
        return@withContext quickImportDeviceCalls(context, plan)
    }

    /**
     * Imports the 10 most recent call logs from the phone's Call Log provider.
     */
    suspend fun quickImportTop10CallLogs(context: Context): Int = withContext(Dispatchers.IO) {
        val plan = CallLogQuickImportPlan.forLimit(10)
        return@withContext quickImportDeviceCalls(context, plan)
    }
}
