/*
 * Wraps the server-backed family phone book in three suspend calls: list, add and archive. Each
 * call checks its input, builds a JSON body and hands it to the swappable `transport`. By default
 * `transport` posts through `postToCloud`, which sends the session token. The HTTP status and raw
 * body come back as a `FamilyDirectoryReply`. The status decides between `failureMessage` and the
 * parsers, and both turn the body into a `FamilyDirectoryResult`. The `@Volatile` fields
 * `noteSink`, `authTokenProvider` and `transport` are shared state, and tests set them through the
 * setters before making calls.
 */
package com.example.data.api

import com.example.data.model.ContactKeyRules
import com.example.util.AppConfig
import com.example.util.SafeLog
import com.example.util.SessionAuthManager
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Talks to `WhoCallerFamilyDirectory.php`, the server-backed family contact
 * book, which sits beside the upload endpoint in the cloud directory.
 *
 *  - `family_directory_list`
 *  - `family_directory_add`
 *  - `family_directory_archive`
 *
 * ### Failure shape
 * Every method returns a [FamilyDirectoryResult] rather than throwing, so a
 * failed call reaches the UI as a retryable message instead of a crash.
 */
object FamilyDirectoryApi : FamilyDirectoryClient {

    /** Value of the `action` query parameter for listing the phone book. */
    const val ACTION_LIST = "family_directory_list"

    /** Value of the `action` query parameter for adding a contact. */
    const val ACTION_ADD = "family_directory_add"

    /** Value of the `action` query parameter for archiving a contact. */
    const val ACTION_ARCHIVE = "family_directory_archive"

    /**
     * Replaces the last path segment of the cloud API URL in `directoryEndpoint`, so this endpoint
     * shares the upload endpoint's directory.
     */
    const val ENDPOINT_FILE = "WhoCallerFamilyDirectory.php"

    private const val LOG_TAG = "FamilyDirectory"

    /** Shown when the member's phone book cannot be reached at all. */
    private const val UNREACHABLE_MESSAGE =
        "We could not reach your family phone book just now. " +
            "Please try again shortly."

    /**
     * Kept as a field rather than a property so it is read directly from the JVM, and parsed once
     * for every request body.
     */
    @JvmField
    internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Lazy, so the pinned client is built on the first real network call, never when tests only
     * swap the transport.
     */
    internal val httpClient: OkHttpClient by lazy { AppConfig.buildPinnedClient() }

    /** Replaceable so a test can record the lines this client would log. */
    @Volatile
    private var noteSink: (String) -> Unit = { message -> SafeLog.w(LOG_TAG, message) }

    /**
     * Returns the signed-in member's session token, or `null` when there is no
     * live session.
     */
    @Volatile
    private var authTokenProvider: () -> String? = {
        SessionAuthManager.currentUser.value?.authToken
    }

    /**
     * The client pair that talks to the endpoint. Production code never
     * replaces it; a test can hold it to capture the exact request this client
     * would send.
     */
    @Volatile
    internal var transport: FamilyDirectoryTransport = defaultTransport()

    /**
     * Returns a fresh transport that forwards to `postToCloud`; passing its result to
     * `setTransport` restores real network behaviour after a test.
     */
    fun defaultTransport(): FamilyDirectoryTransport =
        object : FamilyDirectoryTransport {
            override suspend fun post(action: String, body: JSONObject): FamilyDirectoryReply =
                postToCloud(action, body)
        }

    /** Redirects diagnostic output. Only a test holds a lambda to read from it. */
    fun setNoteSink(sink: (String) -> Unit) {
        // The field is volatile, so calls already running on IO threads see the new sink on their
        // next note.
        noteSink = sink
    }

    /**
     * Supplies the session token for the three family-directory calls.
     *
     * This seam lets a test pin a known value, or `null`, without standing up a
     * signed-in account.
     */
    fun setAuthTokenProvider(provider: () -> String?) {
        authTokenProvider = provider
    }

    /** Redirects the HTTP call. Only a test replaces this. */
    fun setTransport(transport: FamilyDirectoryTransport) {
        this.transport = transport
    }

    /**
     * Derives the family phone book's endpoint from the cloud API URL by
     * swapping its last path segment for [ENDPOINT_FILE].
     *
     * The URL is trimmed first. Anything without a `/` after its first
     * character is returned unchanged.
     */
    fun directoryEndpoint(apiUrl: String): String {
        // Example: "a/b/upload.php" becomes "a/b/WhoCallerFamilyDirectory.php"; "upload.php" has
        // no slash and "/x" has its only slash at index 0, so both come back unchanged.
        val trimmed = apiUrl.trim()
        val slash = trimmed.lastIndexOf('/')
        return if (slash > 0) "${trimmed.substring(0, slash)}/$ENDPOINT_FILE" else trimmed
    }

    /** Whether [phone] may be shared in the family phone book, per [ContactKeyRules]. */
    fun isShareableNumber(phone: String): Boolean =
        ContactKeyRules.isShareableKey(phone)

    /** Loads this signed-in member's family phone book. */
    override suspend fun listContacts(): FamilyDirectoryResult = withContext(Dispatchers.IO) {
        // The transport may throw, for example when the default transport's blocking `execute`
        // fails, so every failure path ends as `Unavailable` rather than an exception.
        val reply = try {
            transport.post(ACTION_LIST, JSONObject())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            note("listing", "the family phone book could not be reached")
            return@withContext FamilyDirectoryResult.Unavailable(UNREACHABLE_MESSAGE)
        }

        // Only 2xx replies reach the parser; any other status, even with a JSON body claiming
        // success, goes through `failureMessage`.
        if (!reply.isAccepted()) {
            note("listing", "the family phone book answered with HTTP ${reply.statusCode}")
            return@withContext FamilyDirectoryResult.Unavailable(
                failureMessage(reply.body, reply.statusCode)
            )
        }

        parseContacts(reply.body)
    }

    /**
     * Adds a family contact to the member's phone book.
     *
     * Validates before sending, so a name or number that is missing or not a
     * shareable number never leaves the phone. The number is sent trimmed.
     */
    override suspend fun addContact(
        displayName: String,
        phone: String
    ): FamilyDirectoryResult = withContext(Dispatchers.IO) {
        // The trimmed name is both the emptiness check and the value sent, so "  Ann " is sent as
        // "Ann".
        val name = displayName.trim()
        if (name.isEmpty()) {
            return@withContext FamilyDirectoryResult.Unavailable("Please enter a name for this contact.")
        }
        if (phone.trim().isEmpty()) {
            return@withContext FamilyDirectoryResult.Unavailable("Please enter the number of this contact.")
        }
        // The untrimmed number goes to `ContactKeyRules`, while the body below carries the trimmed
        // one.
        if (!isShareableNumber(phone)) {
            return@withContext FamilyDirectoryResult.Unavailable(
                "That does not look like a phone number. Please check it and try again."
            )
        }

        val body = JSONObject().apply {
            put("name", name)
            put("phone", phone.trim())
        }

        val reply = try {
            transport.post(ACTION_ADD, body)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            note("adding", "the family phone book could not be reached")
            return@withContext FamilyDirectoryResult.Unavailable(UNREACHABLE_MESSAGE)
        }

        if (!reply.isAccepted()) {
            note("adding", "the family phone book answered with HTTP ${reply.statusCode}")
            return@withContext FamilyDirectoryResult.Unavailable(
                failureMessage(reply.body, reply.statusCode)
            )
        }

        parseChanged(reply.body)
    }

    /** Asks the server to take a contact out of the member's family phone book. */
    override suspend fun archiveContact(contactKey: String): FamilyDirectoryResult = withContext(Dispatchers.IO) {
        // A blank or whitespace-only key is rejected here without any network call.
        val key = contactKey.trim()
        if (key.isEmpty()) {
            return@withContext FamilyDirectoryResult.Unavailable(
                "Please choose a contact to take out of the family phone book."
            )
        }

        val body = JSONObject().apply { put("contactKey", key) }

        val reply = try {
            transport.post(ACTION_ARCHIVE, body)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            note("archiving", "the family phone book could not be reached")
            return@withContext FamilyDirectoryResult.Unavailable(UNREACHABLE_MESSAGE)
        }

        if (!reply.isAccepted()) {
            note("archiving", "the family phone book answered with HTTP ${reply.statusCode}")
            return@withContext FamilyDirectoryResult.Unavailable(
                failureMessage(reply.body, reply.statusCode)
            )
        }

        parseChanged(reply.body)
    }

    // ---------------------------------------------------------------------
    // Parsers — pure and synchronous, with no network access.
    // ---------------------------------------------------------------------

    /**
     * Reads the list envelope, skipping rows without a usable key and keeping
     * only the first row per key; falls back to a calm message on anything it
     * cannot make sense of rather than crashing the member's phone book.
     */
    fun parseContacts(raw: String): FamilyDirectoryResult {
        // A blank body or text that is not a JSON object both end here, for example when
        // `postToCloud` could not read the body and passed an empty string.
        val json = readJson(raw)
            ?: return FamilyDirectoryResult.Unavailable(
                "We could not read your family phone book just now. Please try again shortly."
            )

        // A missing `success` flag counts as failure, so only an explicit true loads contacts.
        if (!json.optBoolean("success", false)) {
            return FamilyDirectoryResult.Unavailable(
                json.serverMessage("We could not read your family phone book just now. Please try again shortly.")
            )
        }

        val contacts = mutableListOf<FamilyDirectoryContact>()
        // A missing or non-array `contacts` field still yields `Loaded` with an empty list, not a
        // failure.
        val array = json.optJSONArray("contacts")
        array?.let {
            for (i in 0 until it.length()) {
                // Entries that are not JSON objects are skipped; `readContact` drops those without
                // a usable key.
                val row = it.optJSONObject(i) ?: continue
                readContact(row)?.let(contacts::add)
            }
        }

        // `distinctBy` keeps the first row per key, so for two rows keyed "k1" the earlier one's
        // name and phone win.
        return FamilyDirectoryResult.Loaded(contacts.distinctBy { it.contactKey })
    }

    /** Reads a successful add or archive, or a calm failure. */
    fun parseChanged(raw: String): FamilyDirectoryResult {
        // An unreadable body reports the generic unreachable message, because it cannot say
        // whether the change happened.
        val json = readJson(raw)
            ?: return FamilyDirectoryResult.Unavailable(UNREACHABLE_MESSAGE)

        if (!json.optBoolean("success", false)) {
            return FamilyDirectoryResult.Unavailable(
                json.serverMessage(UNREACHABLE_MESSAGE)
            )
        }

        // `contactKey` may be empty when the server omits it; callers get `Changed` with an empty
        // key in that case.
        return FamilyDirectoryResult.Changed(
            message = json.text("message").ifEmpty { "Your family phone book has been updated." },
            contactKey = json.text("contactKey")
        )
    }

    /**
     * Chooses the message for a failed reply.
     *
     * The server's own message is preferred where the body carries one, except
     * for 401, which always asks the member to sign in again. Otherwise a fixed
     * message per status code is used.
     */
    fun failureMessage(raw: String, statusCode: Int): String {
        // Reads `error`, then `message`; an unreadable or blank body gives an empty phrasing,
        // which selects the fixed text per status below.
        val phrasing = readJson(raw)?.serverMessage("").orEmpty()
        val directed = "Please check what you entered and try again."
        val signIn = "Please sign in again to see your family phone book."
        val forbidden = "Your family phone book is not open to this account yet."
        val misc = "We could not reach your family phone book just now. Please try again shortly."
        return when (statusCode) {
            // Example: status 400 with an empty body gives the "check what you entered" text,
            // while 500 with {"message":"Down"} gives "Down".
            400 -> phrasing.ifEmpty { directed }
            // 401 ignores any server phrasing, so even a body with an `error` field shows the
            // sign-in text.
            401 -> signIn
            403 -> phrasing.ifEmpty { forbidden }
            404 -> phrasing.ifEmpty { "We could not find that in your family phone book." }
            else -> phrasing.ifEmpty { misc }
        }
    }

    /**
     * Reads one contact row, deriving the key from the phone number when the
     * row carries none. Returns `null` when no key can be found.
     */
    private fun readContact(row: JSONObject): FamilyDirectoryContact? {
        val contactKey = row.text("contactKey")
        val phone = row.text("phone")
        val name = row.text("displayName")
        // A row without `contactKey` is keyed by the canonical form of its phone; if both are
        // empty the row is dropped.
        val key = contactKey.ifEmpty { ContactKeyRules.canonicalKey(phone) }
        if (key.isEmpty()) return null

        // A missing phone falls back to the key, so a row with contactKey "k1" and no phone shows
        // "k1" as its number.
        return FamilyDirectoryContact(
            contactKey = key,
            displayName = name.ifEmpty { "Family contact" },
            phone = phone.ifEmpty { key },
            addedByName = row.text("addedByName"),
            addedAtMillis = row.optLong("addedAt", 0L),
            canArchive = row.optBoolean("canArchive", false)
        )
    }

    /**
     * Returns null rather than throwing for blank text, malformed JSON, or a top-level array.
     */
    private fun readJson(raw: String): JSONObject? {
        if (raw.isBlank()) return null
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    /** Prefers the server's own phrasing: `error`, then `message`, then [fallback]. */
    private fun JSONObject.serverMessage(fallback: String): String =
        text("error").ifEmpty { text("message") }.ifEmpty { fallback }

    /**
     * Missing keys give an empty string, and the literal text "null" in any letter case also
     * counts as absent, so it never shows as a name or message.
     */
    private fun JSONObject.text(key: String): String =
        optString(key, "").trim().takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()

    /**
     * Covers the whole 2xx range, so 201 or 204 count as accepted as well as 200.
     */
    internal fun FamilyDirectoryReply.isAccepted(): Boolean = statusCode in 200..299

    /**
     * Prefixes the operation, as in "adding: the family phone book could not be reached", before
     * passing the line to the current sink.
     */
    internal fun note(operation: String, detail: String) {
        noteSink("$operation: $detail")
    }

    /**
     * Returns the member's live session token, trimmed, or an empty string when
     * there is none or the provider fails.
     */
    internal fun currentAuthToken(): String =
        runCatching { authTokenProvider() }.getOrNull()?.trim() ?: ""

    /**
     * Returns a reply for any HTTP status; only failures of the blocking `execute` escape, and the
     * calling methods catch them.
     */
    internal suspend fun postToCloud(action: String, body: JSONObject): FamilyDirectoryReply =
        withContext(Dispatchers.IO) {
            // The action is appended as a raw query value; the three action constants need no
            // encoding.
            val url = "${directoryEndpoint(AppConfig.cloudApiUrl)}?action=$action"

            // The session token is sent both as a bearer token and as
            // `X-App-Token`; no token means neither header is set.
            val builder = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))

            // `currentAuthToken` turns a throwing or null provider into an empty string, so a
            // failing session lookup sends an unauthenticated request rather than aborting it.
            val token = currentAuthToken()
            if (!token.isBlank()) {
                builder.header("Authorization", "Bearer $token")
                builder.header("X-App-Token", token)
            }

            // `use` closes the response even when reading the body fails, releasing the connection
            // back to the client.
            httpClient.newCall(builder.build()).execute().use { response ->
                val raw = try {
                    // An unreadable body becomes an empty string, which the parsers and
                    // `failureMessage` treat as unreadable.
                    response.body?.string() ?: ""
                } catch (_: IOException) {
                    ""
                }
                // Only the status code and body text are kept; headers are not passed on to
                // callers.
                FamilyDirectoryReply(statusCode = response.code, body = raw)
            }
        }
}
