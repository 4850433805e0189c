/*
 * Sends the app's team-record calls to the cloud and turns each reply into a Kotlin Result. Every
 * public call builds a JSON body and goes through postForResult, which picks a session token once
 * and then repeats postRequest, the blocking OkHttp call and readReply inside retryWithBackoff.
 * readReply first decides success or failure from the reply's success flag and HTTP status, then
 * hands the JSON to a per-call parse lambda. The lenient readers near the end and
 * parseStaffDeviceJson fill in defaults for missing fields, so the caller always gets either a
 * complete StaffDeviceEntity or a StaffSyncException.
 */
package com.example.data.api

import android.os.Build
import com.example.data.model.StaffCallLogEntity
import com.example.data.model.StaffDeviceEntity
import com.example.util.AppConfig
import com.example.util.FeatureUsageTracker
import com.example.util.SessionAuthManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * A stateless singleton apart from the shared client, so calls may run at the same time from any
 * coroutine.
 */
object StaffSyncService {

    private const val LOG_TAG = "StaffSyncService"

    // ───────────────────────────────────────────────────────────────────────────
    // Transient-failure handling
    // ───────────────────────────────────────────────────────────────────────────
    //
    // Every sync call is wrapped in a short, bounded exponential-backoff retry:
    // up to 3 attempts by default, waiting RETRY_BASE_DELAY_MS (400 ms) and then
    // double that, each plus 50–150 ms of jitter, and never more than
    // MAX_RETRY_DELAY_MS (1500 ms) of waiting in total.
    //
    // A failure whose StaffSyncFailure reason is final is returned at once
    // instead of being retried.
    private const val RETRY_BASE_DELAY_MS = 400L
    private const val MAX_RETRY_DELAY_MS = 1500L

    /**
     * Built once when the object is first used and shared by every request, so connection reuse
     * and the pinning set up by AppConfig apply to all calls.
     */
    internal val client: OkHttpClient = AppConfig.buildPinnedClient()

    /**
     * A getter rather than a stored value, so AppConfig.cloudApiUrl is read again on every request
     * and a changed URL takes effect on the next call.
     */
    private val BASE_URL get() = AppConfig.cloudApiUrl
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    /**
     * This placeholder status is what parseStaffDeviceJson gives when the reply has neither a
     * status nor an incentive figure, and saveStaffDeviceOnCloud never sends it back, so a guessed
     * status never reaches the server.
     */
    const val UNKNOWN_INCENTIVE_STATUS = "PENDING"

    /**
     * Classify a sync failure so the team-records screen can show the right message.
     * A [StaffSyncException] carries its own reason; anything else counts as [StaffSyncFailure.OFFLINE].
     */
    fun failureReason(error: Throwable): StaffSyncFailure =
        (error as? StaffSyncException)?.reason ?: StaffSyncFailure.OFFLINE

    /**
     * Run [block] with a bounded exponential-backoff retry.
     *
     * A failed [Result] from [block] is retried unless its reason is final; anything
     * [block] throws is turned into a [StaffSyncException] first.
     *
     * @param maxAttempts total attempts including the first try (3 = 1 try + 2 retries)
     * @param initialDelayMs delay before the first retry (doubles each retry)
     * @param maxTotalDelayMs cap on the sum of all retry delays
     */
    private suspend fun <T> retryWithBackoff(
        maxAttempts: Int = 3,
        initialDelayMs: Long = RETRY_BASE_DELAY_MS,
        maxTotalDelayMs: Long = MAX_RETRY_DELAY_MS,
        block: suspend (attempt: Int) -> Result<T>
    ): Result<T> {
        // Holds the latest outcome, so the fallback after the loop has something to return even if
        // the loop body never returns itself.
        var lastResult: Result<T>? = null
        var currentDelay = initialDelayMs
        var totalDelay = 0L

        // attempt counts from 0; with the default of 3 the last attempt is 2, and the budget check
        // below returns on it without waiting.
        repeat(maxAttempts) { attempt ->
            val result: Result<T> = runCatching { block(attempt) }
                // block() may itself throw; normalize to a failure Result.
                .getOrElse { error ->
                    Result.failure(
                        error as? StaffSyncException
                            ?: StaffSyncException(StaffSyncFailure.OFFLINE, null, error.message ?: "Team records unreachable")
                    )
                }

            // Recorded before any early return, so whichever failure ends the loop is the one the
            // caller sees.
            lastResult = result

            // A success is returned at once, whatever attempt it came on; there is no further
            // validation here.
            if (result.isSuccess) return result

            // After the normalisation above this is never null for a failed result, and every
            // thrown error has already been wrapped, so only an unwrapped Result.failure from
            // block can carry a non-StaffSyncException here.
            val error = result.exceptionOrNull()

            // Stop immediately on final, non-retryable failures or when we've
            // exhausted the attempt budget.
            if ((error is StaffSyncException && error.reason.isFinal) ||
                attempt >= maxAttempts - 1
            ) {
                return result
            }

            // Small jitter so multiple clients don't lock-step after a server blip.
            val jitter = (50L..150L).random()
            // With the defaults the first wait is 450–550 ms and the second 850–950 ms, so the two
            // waits together come to at most 1500 ms.
            val waitMs = currentDelay + jitter
            // Uses a strict greater-than, so a total that lands exactly on the cap (550 + 950 =
            // 1500) still waits; a wait that would pass the cap ends the loop early and returns
            // the failure instead.
            if (totalDelay + waitMs > maxTotalDelayMs) return result
            totalDelay += waitMs
            delay(waitMs)
            // Only the base doubles; jitter is added fresh each round and never compounds.
            currentDelay *= 2
        }

        // Only reached when maxAttempts is not positive.
        return lastResult ?: Result.failure(StaffSyncException(StaffSyncFailure.OFFLINE, null, "Team records unreachable"))
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Request / response plumbing
    // ───────────────────────────────────────────────────────────────────────────

    /**
     * Build the POST for [action] with [bodyJson] as its JSON body. A non-blank
     * [sessionToken] is sent both as a bearer token and as the X-App-Token header.
     */
    internal fun postRequest(action: String, bodyJson: JSONObject, sessionToken: String): Request {
        // The body is serialised once per request; postForResult calls this again on every
        // attempt, so each retry sends a fresh, identical body.
        val requestBody = bodyJson.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$BASE_URL?action=$action")
            .post(requestBody)
        // A blank token sends the request with no auth headers at all, and the server then answers
        // as it does for a signed-out caller, which readReply maps to NOT_SIGNED_IN on a 401.
        if (sessionToken.isNotBlank()) {
            request.addHeader("Authorization", "Bearer $sessionToken")
            request.addHeader("X-App-Token", sessionToken)
        }
        return request.build()
    }

    /**
     * Resolve which session to authorize a team-records call with.
     *
     * An explicit token always wins; otherwise the signed-in user's token is used,
     * or an empty string when nobody is signed in.
     */
    internal fun resolveSessionToken(sessionToken: String): String {
        val explicit = sessionToken.trim()
        // Whitespace-only explicit tokens fall through to the signed-in user rather than being
        // sent as blank.
        if (explicit.isNotBlank()) return explicit
        // Reads the current value of the session state once; a sign-in that happens after this
        // call does not change the token used by the retries already under way.
        return SessionAuthManager.currentUser.value?.authToken?.trim().orEmpty()
    }

    /**
     * Interpret a team-records reply.
     *
     *  * A body with `success=true` is handed to [parse], whatever the HTTP status; a parse
     *    error becomes a REJECTED failure.
     *  * Otherwise the status decides: 401 → NOT_SIGNED_IN, 403 → OWN_ACCOUNT_ONLY.
     *  * A body carrying a `success` flag, or any other 4xx, is REJECTED — or NOT_AVAILABLE
     *    when the server says the records have not been moved to the cloud yet.
     *  * Anything else is BUSY.
     */
    private fun <T> readReply(
        httpStatus: Int,
        body: String,
        parse: (JSONObject) -> T
    ): Result<T> {
        // A body that is not a JSON object, such as an HTML error page or an empty string, becomes
        // null here rather than throwing, and the status-based branches below decide the outcome.
        val json = runCatching { JSONObject(body) }.getOrNull()
        // Human message lives under `error`; it is also checked for the "records are
        // being moved" wording below.
        val serverDetail = json?.optString("error").orEmpty()

        // A success flag wins regardless of transport status.
        if (json != null && json.optBoolean("success", false)) {
            // The parse lambda runs inside this try, so a parse that throws StaffSyncException on
            // purpose, as the seat save does, keeps its own reason, while any JSON lookup error
            // becomes REJECTED.
            return try {
                Result.success(parse(json))
            } catch (error: StaffSyncException) {
                Result.failure(error)
            } catch (error: Exception) {
                // Success flag without readable data — a broken reply, not a fact.
                Result.failure(StaffSyncException(StaffSyncFailure.REJECTED, httpStatus, "The team records sent an unreadable reply"))
            }
        }

        // cloudMigrated defaults to true when the key exists but is not a boolean, so only an
        // explicit false, or one of the two wordings in the error text, marks the records as not
        // yet available.
        val afterCycle = (json != null && json.has("cloudMigrated") && !json.optBoolean("cloudMigrated", true)) ||
            serverDetail.contains("not available yet", ignoreCase = true) ||
            serverDetail.contains("being moved", ignoreCase = true)

        // Order matters: 401 and 403 beat a structured reply, and a structured reply beats the
        // generic 4xx rule. For example, a 500 with {"success":false,"error":"records being
        // moved"} gives NOT_AVAILABLE, a 404 with an HTML body gives REJECTED, and a 502 with an
        // empty body gives BUSY.
        return when {
            // Sign-in missing or expired.
            httpStatus == 401 ->
                Result.failure(StaffSyncException(StaffSyncFailure.NOT_SIGNED_IN, httpStatus, serverDetail))

            // The server refused access to this account.
            httpStatus == 403 ->
                Result.failure(StaffSyncException(StaffSyncFailure.OWN_ACCOUNT_ONLY, httpStatus, serverDetail))

            // A structured failure reply from the server.
            json != null && json.has("success") -> {
                // Only a reply that has a success key reaches this branch, so the "not yet moved"
                // check applies here even on a 4xx status.
                val reason = if (afterCycle) StaffSyncFailure.NOT_AVAILABLE else StaffSyncFailure.REJECTED
                Result.failure(StaffSyncException(reason, httpStatus, serverDetail))
            }

            // Reached only when the body lacks a success key or is not JSON at all, so the
            // server's error text, possibly empty, is passed through as detail.
            httpStatus in 400..499 ->
                Result.failure(StaffSyncException(StaffSyncFailure.REJECTED, httpStatus, serverDetail))

            // Covers non-4xx replies without a success key whose error text still says the records
            // are being moved, for example a 503 with that wording.
            afterCycle ->
                Result.failure(StaffSyncException(StaffSyncFailure.NOT_AVAILABLE, httpStatus, serverDetail))

            else ->
                Result.failure(StaffSyncException(StaffSyncFailure.BUSY, httpStatus, "The team records are not answering right now"))
        }
    }

    /**
     * POST [action] to the team-records endpoint on the IO dispatcher, with the
     * retry policy of [retryWithBackoff], and interpret the reply with [readReply].
     */
    private suspend fun <T> postForResult(
        action: String,
        bodyJson: JSONObject,
        sessionToken: String,
        parse: (JSONObject) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        // Resolved once, outside the retry loop, so every attempt uses the same token.
        val token = resolveSessionToken(sessionToken)
        // Any IOException from execute is thrown inside the block and is turned into an OFFLINE
        // failure by retryWithBackoff, which then retries it unless OFFLINE is final.
        retryWithBackoff {
            val request = postRequest(action, bodyJson, token)
            // execute blocks the thread, which is why the whole call runs on Dispatchers.IO; use
            // closes the response even when readReply or parse throws.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                readReply(response.code, body, parse)
            }
        }
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Public API
    // ───────────────────────────────────────────────────────────────────────────

    /**
     * Save / refresh this seat on the cloud.
     *
     * The reply is read into a [StaffSeatSaveOutcome]; when the reply does not confirm that
     * the seat was persisted, the call fails with [StaffSyncFailure.REJECTED].
     */
    suspend fun saveStaffDeviceOnCloud(
        device: StaffDeviceEntity,
        parentPhone: String,
        parentCompanyName: String,
        sessionToken: String = ""
    ): Result<StaffSeatSaveOutcome> {
        // Sends the device's current figures as the full picture, not as increments;
        // updateGoalsProgress is the call that adds to them.
        val body = JSONObject().apply {
            // Seat codes are trimmed and upper-cased with Locale.ROOT everywhere in this object,
            // so " ab12 " and "AB12" reach the server as the same code, whatever the device's
            // language.
            put("pairingCode", device.pairingCode.trim().uppercase(Locale.ROOT))
            put("deviceId", device.deviceId)
            put("staffName", device.staffName)
            put("staffPhone", device.staffPhone)
            put("parentCompanyName", parentCompanyName)
            put("department", device.department)
            put("role", device.role)
            put("pairingStatus", device.pairingStatus)
            put("monthlySalesAchieved", device.monthlySalesAchieved)
            put("achievedDealsCount", device.achievedDealsCount)
            put("latitude", device.latitude)
            put("longitude", device.longitude)
            put("accuracy", device.accuracy)
            put("locationAddress", device.locationAddress)
            put("locationTimestamp", device.locationTimestamp)
            // An absent key, rather than a blank one, lets getParentStaffDevices and this call
            // behave the same when no parent phone is known.
            if (parentPhone.isNotBlank()) put("parentPhone", parentPhone.trim())
            // Targets are only sent once they are set.
            if (device.monthlySalesTarget > 0.0) put("monthlySalesTarget", device.monthlySalesTarget)
            if (device.targetDealsCount > 0) put("targetDealsCount", device.targetDealsCount)
            if (device.commissionRatePercent > 0.0) put("commissionRatePercent", device.commissionRatePercent)
            // Incentive fields are only sent when present; the placeholder status is never sent.
            if (device.calculatedIncentive > 0.0) put("calculatedIncentive", device.calculatedIncentive)
            // A blank or placeholder status is left out, so the server keeps whatever status it
            // already holds.
            if (device.incentiveStatus.isNotBlank() && device.incentiveStatus != UNKNOWN_INCENTIVE_STATUS) {
                put("incentiveStatus", device.incentiveStatus)
            }
            if (device.targetMonth.isNotBlank()) put("targetMonth", device.targetMonth)
        }
        // The outcome fields are filled only from the reply; the request body above is never
        // echoed back as proof of success.
        return postForResult("save_staff_device", body, sessionToken) { json ->
            // The marker the cloud filed, and whether it was filed at all — read from the reply,
            // never assumed from our own request.
            val filedCode = json.stringOrNull("pairingCode", "pairing_code").orEmpty()
            // The seat code shown is chosen by StaffSeatRules from the code the cloud filed,
            // possibly empty, and the local one.
            StaffSeatSaveOutcome(
                StaffSeatRules.seatCodeToShow(filedCode, device.pairingCode),
                // Seat persisted: only the cloud's own answer counts.
                StaffSeatRules.isSeatInTheRecords(json.booleanOrNull("seatPersistedToCloud")),
                // Billing entry queued for this seat.
                json.booleanOrNull("seatLedgerAppended") ?: false,
                FeatureUsageTracker.getRate("STAFF_MEMBER_SEAT"),
                json.stringOrNull("managerBillingCycleId", "billing_cycle_id").orEmpty()
            ).also {
                // Thrown inside parse, so readReply turns it into a failed Result with this
                // message, and retryWithBackoff then retries it only if REJECTED is not a final
                // reason.
                if (!it.seatPersisted) throw StaffSyncException(
                    StaffSyncFailure.REJECTED, null,
                    "We could not save this teammate's place on your team, so nothing was added and nothing was charged."
                )
            }
        }
    }

    /**
     * Get every teammate device of this business, optionally selected by [parentPhone].
     */
    suspend fun getParentStaffDevices(
        parentPhone: String,
        sessionToken: String = ""
    ): Result<List<StaffDeviceEntity>> {
        // An empty body is sent when no parent phone is given, and the server picks the devices
        // from the session alone.
        val body = JSONObject().apply {
            if (parentPhone.isNotBlank()) put("parentPhone", parentPhone.trim())
        }
        return postForResult("get_parent_staff_devices", body, sessionToken) { json ->
            val arr = json.optJSONArray("staffDevices") ?: JSONArray()
            // A reply with success=true but no staffDevices array gives an empty list, not a
            // failure.
            val list = ArrayList<StaffDeviceEntity>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object element, and readReply turns that into
                // REJECTED for the whole list rather than skipping the element.
                val s = arr.getJSONObject(i)
                // The fallback is the element's own raw pairingCode, so a list entry never borrows
                // a code from outside the reply.
                list.add(parseStaffDeviceJson(s, s.optString("pairingCode", "")))
            }
            list
        }
    }

    /**
     * Attach this phone to a team using a seat-code. Returns the parsed staff record
     * together with the parent company name and the parent phone.
     */
    suspend fun joinStaffDevice(
        pairingCode: String,
        staffPhone: String,
        deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}",
        deviceId: String = "",
        sessionToken: String = ""
    ): Result<Pair<StaffDeviceEntity, Pair<String, String>>> {
        // Normalised once and used both in the body and as the fallback code when the reply's
        // staff object has none.
        val code = pairingCode.trim().uppercase(Locale.ROOT)
        val body = JSONObject().apply {
            put("pairingCode", code)
            put("staffPhone", staffPhone.trim())
            put("deviceModel", deviceModel)
            // With no device id given, the key is derived from the phone's digits, for example
            // "+91 98-76" gives "staff_919876".
            put("deviceId", deviceId.ifBlank { staffDeviceKey(staffPhone) })
        }
        // A success reply without a staff object throws inside parse and becomes REJECTED; the
        // pair holds the company name, with a fixed default when blank, and the parent phone,
        // possibly empty.
        return postForResult("join_staff_device", body, sessionToken) { json ->
            val staff = json.getJSONObject("staff")
            Pair(
                parseStaffDeviceJson(staff, code),
                Pair(
                    staff.optString("parentCompanyName", "").ifBlank { "WhoCaller Business" },
                    staff.optString("parentPhone", "")
                )
            )
        }
    }

    /**
     * Leave the organisation identified by [orgCode].
     *
     * A 409 or a server message about the last/only/another owner is reported as
     * [StaffSyncFailure.LAST_OWNER]; an "invalid action" message as
     * [StaffSyncFailure.NOT_SUPPORTED_YET].
     */
    suspend fun leaveOrganization(
        orgCode: String,
        ownerPhone: String,
        sessionToken: String = ""
    ): Result<Unit> {
        // A blank code fails at once with REJECTED and no network call; trimming and upper-casing
        // happen first, so spaces alone count as blank.
        val code = orgCode.trim().uppercase(Locale.ROOT)
        if (code.isBlank()) return Result.failure(StaffSyncException(StaffSyncFailure.REJECTED, null, "No organisation to leave"))
        val body = JSONObject().apply {
            put("orgCode", code)
            if (ownerPhone.isNotBlank()) put("ownerPhone", ownerPhone.trim())
        }
        // The mapping below runs on the result after all retries, so a LAST_OWNER or
        // NOT_SUPPORTED_YET reason is never seen by the retry loop itself.
        return postForResult("leave_organization", body, sessionToken) { _ -> }
            .recoverCatching { e ->
                // Map the server's refusal onto the reason the screen can explain.
                val detail = (e as? StaffSyncException)?.serverDetail.orEmpty()
                // Null for a failure that is not a StaffSyncException, in which case only an error
                // whose detail is empty reaches the else branch and is rethrown unchanged.
                val status = (e as? StaffSyncException)?.httpStatus
                when {
                    // readReply has already turned a 409 into a generic failure; this recovers the
                    // more specific reason from the status or from the server's wording.
                    status == 409 ||
                        detail.contains("last owner", ignoreCase = true) ||
                        detail.contains("only owner", ignoreCase = true) ||
                        detail.contains("another owner", ignoreCase = true) ->
                        throw StaffSyncException(StaffSyncFailure.LAST_OWNER, status, detail)
                    // Checked after the owner cases, so a message that mentions both an owner and
                    // "invalid action" is reported as LAST_OWNER.
                    detail.contains("invalid action", ignoreCase = true) ->
                        throw StaffSyncException(StaffSyncFailure.NOT_SUPPORTED_YET, status, detail)
                    else -> throw e
                }
            }
    }

    /**
     * Reads the staff record for one seat code; a success reply without a staff object becomes
     * REJECTED.
     */
    suspend fun getStaffDeviceGoals(pairingCode: String, sessionToken: String = ""): Result<StaffDeviceEntity> {
        val code = pairingCode.trim().uppercase(Locale.ROOT)
        val body = JSONObject().apply { put("pairingCode", code) }
        return postForResult("get_staff_device_goals", body, sessionToken) { json ->
            parseStaffDeviceJson(json.getJSONObject("staff"), code)
        }
    }

    /**
     * Sends only the amounts to add, not new totals, and returns the record as the server now
     * holds it after the addition.
     */
    suspend fun updateGoalsProgress(
        pairingCode: String,
        additionalRevenue: Double,
        additionalDeals: Int,
        sessionToken: String = ""
    ): Result<StaffDeviceEntity> {
        // Every retry resends the same additions, so a request that reached the server but whose
        // reply was lost may be applied more than once.
        val code = pairingCode.trim().uppercase(Locale.ROOT)
        val body = JSONObject().apply {
            put("pairingCode", code)
            put("additionalRevenue", additionalRevenue)
            put("additionalDeals", additionalDeals)
        }
        return postForResult("update_staff_goals_progress", body, sessionToken) { json ->
            parseStaffDeviceJson(json.getJSONObject("staff"), code)
        }
    }

    /**
     * Reports one device's daily counters and last known location; the location defaults mean
     * "none", sent as zeros and an empty address.
     */
    suspend fun syncStaffTelemetry(
        pairingCode: String,
        callsToday: Int,
        talkTimeSec: Long,
        batteryLevel: Int,
        leadsCount: Int,
        latitude: Double = 0.0,
        longitude: Double = 0.0,
        accuracy: Float = 0.0f,
        locationAddress: String = "",
        locationTimestamp: Long = System.currentTimeMillis(),
        sessionToken: String = ""
    ): Result<Boolean> {
        // The default locationTimestamp is evaluated when this function is called, not when the
        // request finally goes out after any retries.
        val code = pairingCode.trim().uppercase(Locale.ROOT)
        val body = JSONObject().apply {
            put("pairingCode", code)
            put("totalCallsToday", callsToday)
            put("totalTalkTimeSeconds", talkTimeSec)
            put("batteryLevel", batteryLevel)
            put("leadsGenerated", leadsCount)
            put("latitude", latitude)
            put("longitude", longitude)
            put("accuracy", accuracy)
            put("locationAddress", locationAddress)
            put("locationTimestamp", locationTimestamp)
        }
        // The parse ignores the reply, so the result is either true or a failure and is never
        // false.
        return postForResult("sync_staff_device_telemetry", body, sessionToken) { true }
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Helpers
    // ───────────────────────────────────────────────────────────────────────────

    /** Device key derived from the digits of [staffPhone], or "staff_unpaired" when it has none. */
    private fun staffDeviceKey(staffPhone: String): String {
        // Any non-digit, including a leading plus sign, is dropped before the digits are used.
        val digits = staffPhone.filter { it.isDigit() }
        return if (digits.isNotBlank()) "staff_$digits" else "staff_unpaired"
    }

    /**
     * Accepts both camelCase and snake_case keys, camelCase tried first, and gives every field a
     * default, so a record that is only partly filled still builds a full entity.
     */
    private fun parseStaffDeviceJson(obj: JSONObject, fallbackPairingCode: String): StaffDeviceEntity {
        // The reply's own code wins; the fallback is used only when both key spellings are
        // missing, null or blank.
        val pairingCode = obj.stringOrNull("pairingCode", "pairing_code").orEmpty().ifBlank { fallbackPairingCode }
        val deviceId = obj.stringOrNull("deviceId", "device_id").orEmpty().ifBlank {
            staffDeviceKey(obj.stringOrNull("staffPhone", "staff_phone").orEmpty())
        }
        val staffName = obj.stringOrNull("staffName", "staff_name").orEmpty().ifBlank { "Staff Member" }
        val staffPhone = obj.stringOrNull("staffPhone", "staff_phone").orEmpty()
        val department = obj.stringOrNull("department").orEmpty().ifBlank { "Sales" }
        val role = obj.stringOrNull("role").orEmpty().ifBlank { "Sales Executive" }
        // A "status" or "seat_status" key takes priority over pairingStatus, and "PAIRED" is
        // assumed when none of the four keys has a value.
        val pairingStatus = obj.stringOrNull("status", "seat_status").orEmpty()
            .ifBlank { obj.stringOrNull("pairingStatus", "pairing_status").orEmpty() }
            .ifBlank { "PAIRED" }
        val deviceModel = obj.stringOrNull("deviceModel", "device_model").orEmpty().ifBlank { "Android Device" }
        // A missing battery reading counts as full, 100, rather than zero.
        val batteryLevel = obj.intOrNull("batteryLevel", "battery_level") ?: 100

        val totalCallsToday = obj.intOrNull("totalCallsToday", "total_calls_today") ?: 0
        val totalTalkTimeSeconds = obj.longOrNull("totalTalkTimeSeconds", "total_talk_time_seconds") ?: 0L
        val leadsGenerated = obj.intOrNull("leadsGenerated", "leads_generated") ?: 0
        // Only the number 1 counts as online, with a missing key defaulting to 1, so 0 or 2 give
        // offline and a non-numeric string such as "true" falls back to online.
        val isOnline = (obj.intOrNull("isOnline", "is_online") ?: 1) == 1

        val monthlySalesTarget = obj.doubleOrNull("monthlySalesTarget", "monthly_sales_target") ?: 0.0
        val monthlySalesAchieved = obj.doubleOrNull("monthlySalesAchieved", "monthly_sales_achieved") ?: 0.0
        val targetDealsCount = obj.intOrNull("targetDealsCount", "target_deals_count") ?: 0
        val achievedDealsCount = obj.intOrNull("achievedDealsCount", "achieved_deals_count") ?: 0
        val commissionRatePercent = obj.doubleOrNull("commissionRatePercent", "commission_rate_percent") ?: 0.0
        // An absent incentive field is kept apart from a present zero: only a present
        // figure makes a missing status default to ELIGIBLE.
        val calculatedIncentiveOrNull = obj.doubleOrNull("calculatedIncentive", "calculated_incentive")
        // Example: {"calculatedIncentive":0} with no status gives 0.0 and ELIGIBLE, while a reply
        // with neither key gives 0.0 and the placeholder status.
        val calculatedIncentive = calculatedIncentiveOrNull ?: 0.0
        val incentiveStatus = obj.stringOrNull("incentiveStatus", "incentive_status").orEmpty()
            .ifBlank { if (calculatedIncentiveOrNull != null) "ELIGIBLE" else UNKNOWN_INCENTIVE_STATUS }
        // A missing month falls back to the current month on this device, formatted as
        // currentBillingCycleMonth does.
        val targetMonth = obj.stringOrNull("targetMonth", "target_month").orEmpty().ifBlank { currentBillingCycleMonth() }
        val latitude = obj.doubleOrNull("latitude") ?: 0.0
        val longitude = obj.doubleOrNull("longitude") ?: 0.0
        // Read as a double so that both integer and decimal JSON numbers work, and narrowed to
        // Float only when the entity is built.
        val accuracy = obj.doubleOrNull("accuracy") ?: 0.0
        val locationAddress = obj.stringOrNull("locationAddress", "location_address").orEmpty()
        val locationTimestamp = obj.longOrNull("locationTimestamp", "location_timestamp") ?: 0L

        // addedAt is stamped with the time of parsing, not read from the reply, so each fetch
        // gives a fresh value.
        return StaffDeviceEntity(
            deviceId = deviceId,
            staffName = staffName,
            staffPhone = staffPhone,
            department = department,
            role = role,
            pairingCode = pairingCode,
            pairingStatus = pairingStatus,
            createdAt = System.currentTimeMillis(),
            deviceModel = deviceModel,
            batteryLevel = batteryLevel,
            totalCallsToday = totalCallsToday,
            totalTalkTimeSeconds = totalTalkTimeSeconds,
            leadsGenerated = leadsGenerated,
            isOnline = isOnline,
            monthlySalesTarget = monthlySalesTarget,
            monthlySalesAchieved = monthlySalesAchieved,
            targetDealsCount = targetDealsCount,
            achievedDealsCount = achievedDealsCount,
            commissionRatePercent = commissionRatePercent,
            calculatedIncentive = calculatedIncentive,
            incentiveStatus = incentiveStatus,
            targetMonth = targetMonth,
            latitude = latitude,
            longitude = longitude,
            accuracy = accuracy.toFloat(),
            locationAddress = locationAddress,
            locationTimestamp = locationTimestamp
        )
    }

    /**
     * Gives the full English month name, a space and the four-digit year of the device's current
     * time, in its default time zone.
     */
    fun currentBillingCycleMonth(): String {
        val cal = Calendar.getInstance()
        // A new SimpleDateFormat is made on each call; that class is not thread-safe, so a shared
        // instance could not be used from parallel coroutines.
        return SimpleDateFormat("MMMM", Locale.US).format(cal.time) + " " + cal.get(Calendar.YEAR)
    }

    /**
     * Lenient JSON field readers: each returns the first usable value among [names],
     * skipping missing and null keys and accepting numbers, booleans and numeric strings.
     */
    private fun JSONObject.stringOrNull(vararg names: String): String? = names.firstNotNullOfOrNull { key ->
        if (!has(key) || isNull(key)) null else when (val value = opt(key)) {
            is String -> value.takeIf { it.isNotBlank() }
            is Number, is Boolean -> value.toString()
            else -> null
        }
    }

    /**
     * Accepts true/false, any number (non-zero is true) and the strings 1/yes/true or 0/no/false
     * in any case; any other string, such as "maybe", is skipped and the next key is tried.
     */
    private fun JSONObject.booleanOrNull(vararg names: String): Boolean? = names.firstNotNullOfOrNull { key ->
        if (!has(key) || isNull(key)) null else when (val value = opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase(Locale.ROOT)) {
                "1", "yes", "true" -> true
                "0", "no", "false" -> false
                else -> null
            }
            else -> null
        }
    }

    /**
     * A numeric string is trimmed and parsed, so " 12.5 " gives 12.5; a string that does not parse
     * counts as missing and the next name is tried.
     */
    private fun JSONObject.doubleOrNull(vararg names: String): Double? = names.firstNotNullOfOrNull { key ->
        if (!has(key) || isNull(key)) null else when (val value = opt(key)) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
    }

    /**
     * A JSON number is truncated toward zero, so 3.7 gives 3, but the string "3.7" fails
     * toIntOrNull and counts as missing.
     */
    private fun JSONObject.intOrNull(vararg names: String): Int? = names.firstNotNullOfOrNull { key ->
        if (!has(key) || isNull(key)) null else when (val value = opt(key)) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
    }

    /**
     * Same rules as intOrNull at Long width, which matters for millisecond timestamps and large
     * talk-time totals.
     */
    private fun JSONObject.longOrNull(vararg names: String): Long? = names.firstNotNullOfOrNull { key ->
        if (!has(key) || isNull(key)) null else when (val value = opt(key)) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            else -> null
        }
    }

    /**
     * Restore the call logs mirrored to the cloud for [staffPhone]. Entries without a
     * phone number are skipped.
     */
    suspend fun fetchCloudCallLogsForStaff(
        staffPhone: String,
        deviceId: String = "",
        staffName: String = "",
        sessionToken: String = ""
    ): Result<List<StaffCallLogEntity>> {
        // The trimmed phone is sent as devicePhone and is also written into every restored entry
        // as its staffPhone.
        val phone = staffPhone.trim()
        // Used only to label the restored entries locally; it is never sent to the server.
        val safeDeviceId = deviceId.trim().ifBlank { "staff_${phone.filter { it.isDigit() }}" }
        val safeStaffName = staffName.trim().ifBlank { "Staff Member" }
        val body = JSONObject().apply {
            put("devicePhone", phone)
        }
        // The entries come back as new local rows: each is marked NEW for lead status and stamped
        // with the current time as syncedAt.
        return postForResult("restore_call_logs", body, sessionToken) { json ->
            val logs = ArrayList<StaffCallLogEntity>()
            // "logs" is preferred, with "callLogs" used only when "logs" is absent or not an
            // array; with neither key, an empty list is returned.
            val arr = json.optJSONArray("logs") ?: json.optJSONArray("callLogs")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Elements that are not JSON objects are skipped rather than failing the whole
                    // restore.
                    val r = arr.optJSONObject(i) ?: continue
                    val callerName = r.optString("callerName", "Customer").ifBlank { "Customer" }
                    val callerPhone = r.optString("phone", "")
                    val callType = r.optString("callType", "INCOMING")
                    val durationSeconds = r.optLong("durationSeconds", 0L)
                    // A missing timestamp becomes the time of parsing, so such entries sort as if
                    // they had just happened.
                    val timestamp = r.optLong("timestamp", System.currentTimeMillis())
                    val simSlot = r.optInt("simSlot", 1)
                    // Entries are dropped only for a blank phone; a missing name becomes
                    // "Customer" and a missing type becomes INCOMING.
                    if (callerPhone.isNotBlank()) {
                        logs.add(
                            StaffCallLogEntity(
                                deviceId = safeDeviceId,
                                staffName = safeStaffName,
                                staffPhone = phone,
                                customerName = callerName,
                                customerPhone = callerPhone,
                                callType = callType,
                                durationSeconds = durationSeconds.toInt(),
                                timestamp = timestamp,
                                simSlot = simSlot,
                                leadStatus = "NEW",
                                syncedAt = System.currentTimeMillis()
                            )
                        )
                    }
                }
            }
            // A successful reply in which every entry was skipped still gives success with an
            // empty list.
            logs
        }
    }
}
