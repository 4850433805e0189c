/*
 * Builds the authenticated reconcile calls to the Master and decides from its JSON reply whether a
 * payment is settled or the local lock may be cleared. A caller builds a POST or GET here, sends
 * it, and wraps the outcome in MasterResponse; askWithRenewedSession re-sends once with a renewed
 * token on a 401. The reply body then flows through isSettled, mayClearLock or classify, which all
 * read it through readMasterAnswer and a small hand-written scanner that only honours keys of the
 * outermost object. Nothing is shared between calls.
 */
package com.example.util

import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Pure helpers for asking the Master to verify and reconcile a user's payment:
 * building the authenticated reconcile requests, retrying once with a renewed
 * session, and reading the Master's answer.
 */
object PaymentReconciliation {

    /**
     * The same action name goes into the query string of both the POST and the GET.
     */
    const val ACTION = "verify_and_reconcile_payment"
    /**
     * Only this status triggers a session renewal.
     */
    private const val SESSION_EXPIRED_STATUS = 401

    /** Auth headers for a reconcile call; empty when there is no session yet. */
    fun sessionHeaders(sessionToken: String): Map<String, String> {
        // Trimming first makes a whitespace-only token count as no session, and the same trimmed
        // value feeds both headers.
        val token = sessionToken.trim()
        if (token.isBlank()) return emptyMap()
        return mapOf(
            "Authorization" to "Bearer $token",
            "X-App-Token" to token,
        )
    }

    /**
     * Builds the authenticated reconcile POST. The session travels as headers,
     * not in the JSON body.
     */
    fun buildReconcileRequest(
        apiUrl: String,
        sessionToken: String,
        bodyJson: String,
    ): Request {
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val builder = Request.Builder().url("$apiUrl?action=$ACTION")
            .post(bodyJson.toRequestBody(mediaType))
        // A blank token adds no headers, so the request goes out unauthenticated.
        sessionHeaders(sessionToken).forEach { (name, value) -> builder.header(name, value) }
        return builder.build()
    }

    /**
     * Builds the authenticated reconcile GET; the query identifies the device.
     * Freshness is forced with `_fresh` and `_t`.
     */
    fun buildReconcileGetRequest(
        apiUrl: String,
        sessionToken: String,
        deviceId: String,
        phone: String,
        email: String,
        paymentId: String,
    ): Request {
        // Each value is trimmed and URL-encoded by encode, for example "a b@x" becomes "a+b%40x".
        // paymentId is left out entirely when blank.
        val where = buildString {
            append("action=$ACTION&deviceId=").append(encode(deviceId))
            append("&phone=").append(encode(phone))
            append("&email=").append(encode(email))
            if (paymentId.isNotBlank()) append("&paymentId=").append(encode(paymentId.trim()))
            // The millisecond timestamp makes every URL distinct, so an intermediate cache cannot
            // hand back an earlier answer.
            append("&_fresh=true&_t=").append(System.currentTimeMillis())
        }
        val builder = Request.Builder().url("$apiUrl?$where").get()
        sessionHeaders(sessionToken).forEach { (name, value) -> builder.header(name, value) }
        return builder.build()
    }

    /** A settlement is believed only on an explicit top-level `success: true`. */
    fun isSettled(httpSuccessful: Boolean, body: String): Boolean =
        httpSuccessful && readTopLevelFlag(body, "success")

    /** The handful of Master reconcile fields the caller needs, including the numeric
     *  outstanding amount. */
    data class MasterAnswer(
        val isSuccess: Boolean,
        val isUnlocked: Boolean,
        val isLocked: Boolean,
        val outstandingInr: Double,
    )

    /** Reads the flip-relevant fields of a Master reconcile answer. */
    fun readMasterAnswer(body: String): MasterAnswer {
        // Missing flags read as false and a missing or non-numeric amount defaults to 0.0, so an
        // absent amount never by itself means money is owed.
        return MasterAnswer(
            isSuccess = readTopLevelFlag(body, "success"),
            isUnlocked = readTopLevelFlag(body, "unlocked"),
            isLocked = readTopLevelFlag(body, "isLocked"),
            outstandingInr = readTopLevelNumber(body, "outstandingAmountInr") ?: 0.0,
        )
    }

    /**
     * Whether the Master's answer authorizes dropping the local lock: the proxy
     * answered [httpSuccessful] and the Master reported an account clear —
     * `success && unlocked && !isLocked` with no positive outstanding amount.
     *
     * This is stricter than [isSettled], which only checks `success`.
     */
    fun mayClearLock(httpSuccessful: Boolean, body: String): Boolean {
        // Non-2xx answers are never parsed. The remaining test is the same one classify uses for
        // ACCOUNT_CLEAR.
        if (!httpSuccessful) return false
        val answer = readMasterAnswer(body)
        return answer.isSuccess && answer.isUnlocked && !answer.isLocked &&
            answer.outstandingInr <= 0.0
    }

    /** What a Master reconcile HTTP answer means for the lock. */
    enum class AnswerKind {
        /** success && unlocked && !isLocked && outstandingAmountInr <= 0 — ledger says clear. */
        ACCOUNT_CLEAR,
        /** Master read the amount but it is still due. */
        MONEY_OWED,
        /** HTTP failure, a stub ({}), or anything not explicitly clear — fail closed. */
        SERVICE_UNAVAILABLE,
    }

    /**
     * Classifies [body]/[httpSuccessful] into an [AnswerKind]. Ordered fail-closed: only a
     * 2xx answer carrying explicit `success && unlocked && !isLocked` with a non-positive
     * outstanding amount is a clear; a positive amount is money owed (whether or not the
     * Master also echoes a locked flag); everything else is treated as service unavailable.
     */
    fun classify(httpSuccessful: Boolean, body: String): AnswerKind {
        // A failed HTTP answer is rejected before the body is read.
        if (!httpSuccessful) return AnswerKind.SERVICE_UNAVAILABLE
        val answer = readMasterAnswer(body)
        return when {
            // The clear check must run first. With success, unlocked and !isLocked, an amount of 0
            // gives ACCOUNT_CLEAR, while 499 fails here and falls to MONEY_OWED. A body of "{}"
            // reads all flags false and the amount as 0.0, so it ends in SERVICE_UNAVAILABLE.
            answer.isSuccess && answer.isUnlocked && !answer.isLocked &&
                answer.outstandingInr <= 0.0 -> AnswerKind.ACCOUNT_CLEAR
            // A positive amount means money is owed regardless of the success or lock flags.
            answer.outstandingInr > 0.0 -> AnswerKind.MONEY_OWED
            else -> AnswerKind.SERVICE_UNAVAILABLE
        }
    }

    /**
     * Runs [ask]; if the reconcile came back 401 (session expired), renews the session
     * via [renewSession] and runs [ask] once more with the fresh token. Any other
     * status — settled or not — is a real answer and is returned untouched. A
     * [renewSession] that yields no token gives back the expired 401.
     */
    suspend fun askWithRenewedSession(
        initialToken: String,
        renewSession: suspend () -> String,
        ask: suspend (String) -> MasterResponse,
    ): MasterResponse {
        val first = ask(initialToken)
        // Every status other than 401, including 5xx, is returned without a second call.
        if (first.statusCode != SESSION_EXPIRED_STATUS) return first
        val renewed = renewSession().trim()
        // If renewal yields nothing, the original 401 response goes back to the caller, which
        // therefore still sees the expiry.
        if (renewed.isBlank()) return first
        // The second result is returned as is, even if it is another 401, so ask runs at most
        // twice.
        return ask(renewed)
    }

    /** Character code of a backslash. */
    private const val BACKSLASH_CODE = 92

    /** Reads a top-level boolean field, ignoring nested objects/arrays. */
    private fun readTopLevelFlag(body: String, key: String): Boolean {
        // depth counts open brackets, so depth 1 means directly inside the outer object. Strings
        // are consumed whole by readField, so braces inside them never change depth.
        var index = 0
        var depth = 0
        while (index < body.length) {
            when (val char = body[index]) {
                '{', '[' -> { depth++; index++ }
                '}', ']' -> { depth--; index++ }
                '"' -> {
                    // An unterminated string ends the scan as false, which keeps the outcome
                    // closed.
                    val field = readField(body, index) ?: return false
                    // String values also land here. readBooleanAfter returns null when no colon
                    // follows them, and scanning then continues.
                    if (depth == 1 && field.first == key) {
                        val value = readBooleanAfter(body, field.second)
                        // The first occurrence of the key followed by a colon decides the result,
                        // even when that result is false.
                        if (value != null) return value
                    }
                    index = field.second
                }
                else -> index++
            }
        }
        return false
    }

    /** Reads a top-level numeric field, ignoring nested objects/arrays. Returns null when
     *  absent or non-numeric. */
    private fun readTopLevelNumber(body: String, key: String): Double? {
        // This scan mirrors readTopLevelFlag but reports null instead of false.
        var index = 0
        var depth = 0
        while (index < body.length) {
            when (val char = body[index]) {
                '{', '[' -> { depth++; index++ }
                '}', ']' -> { depth--; index++ }
                '"' -> {
                    val field = readField(body, index) ?: return null
                    if (depth == 1 && field.first == key) {
                        val number = readNumberAfter(body, field.second)
                        // A non-numeric value for the key yields null here, and the scan moves on
                        // to look for a later occurrence.
                        if (number != null) return number
                    }
                    index = field.second
                }
                else -> index++
            }
        }
        return null
    }

    /** Reads the numeric value that follows a field key's closing quote (`: 499.0`). */
    private fun readNumberAfter(body: String, fromIndex: Int): Double? {
        var index = fromIndex
        // Whitespace is skipped and a colon is required, so a string that is a value rather than a
        // key yields null.
        while (index < body.length && body[index].isWhitespace()) index++
        if (index >= body.length || body[index] != ':') return null
        index++
        while (index < body.length && body[index].isWhitespace()) index++
        if (index < body.length && body[index] == '"') {
            // Tolerate a numeric value serialized as a JSON string (`"outstandingAmountInr": "0"`).
            val field = readField(body, index) ?: return null
            // Quoted numbers are accepted: "0" gives 0.0, while "abc" gives null.
            return field.first.trim().toDoubleOrNull()
        }
        val start = index
        if (index < body.length && (body[index] == '-' || body[index] == '+')) index++
        var sawDigit = false
        while (index < body.length && (body[index].isDigit() || body[index] == '.')) {
            if (body[index].isDigit()) sawDigit = true
            index++
        }
        // A lone sign or dot, such as "-" or ".", has no digit and gives null.
        if (!sawDigit) return null
        return body.substring(start, index).toDoubleOrNull()
    }

    /** Reads a quoted JSON key/string starting at its opening quote; null when malformed. */
    private fun readField(body: String, startIndex: Int): Pair<String, Int>? {
        // Reading starts just past the opening quote.
        var index = startIndex + 1
        val value = StringBuilder()
        while (true) {
            if (index >= body.length) return null
            val char = body[index]
            // An escape skips both the backslash and the next character without keeping either, so
            // the text a\"b is read as ab. A trailing backslash at the end of the body gives null.
            if (char == '\\') {
                if (index + 1 >= body.length) return null
                index += 2
                continue
            }
            // Returns the text and the index just past the closing quote, where the caller resumes
            // scanning.
            if (char == '"') return value.toString() to index + 1
            value.append(char)
            index++
        }
    }

    /** Reads the JSON literal that follows a field key's closing quote (`: true`). */
    private fun readBooleanAfter(body: String, fromIndex: Int): Boolean? {
        var index = fromIndex
        while (index < body.length && body[index].isWhitespace()) index++
        if (index >= body.length || body[index] != ':') return null
        index++
        while (index < body.length && body[index].isWhitespace()) index++
        if (!body.startsWith("true", index)) return false
        val after = index + "true".length
        // A true that ends the body is still accepted.
        if (after >= body.length) return true
        val next = body[after]
        // The next character must end the literal, so "true," gives true but "trueish" gives
        // false.
        return next == ',' || next == '}' || next == ']' || next.isWhitespace()
    }

    /**
     * Values are trimmed and then percent-encoded as UTF-8 form data, with spaces becoming '+'.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value.trim(), "UTF-8")

    /** A Master reconcile HTTP answer, kept so the caller can retry only on a 401. */
    data class MasterResponse(
        val httpSuccessful: Boolean,
        val statusCode: Int,
        val body: String,
    )
}
