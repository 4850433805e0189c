/*
 * Sends profile, comment and handle requests to one backend endpoint and turns the JSON replies
 * into Kotlin Result values. Each network call runs a blocking OkHttp request on the shared client
 * and parses the body as a JSON object. A true "success" field is the only success signal, and any
 * thrown exception, including one from an empty or non-JSON body, becomes a failure. Publishing
 * adds entitlement data from UserSession to the caller's fields and, on success, writes the
 * acknowledged values back into the UserSession profile cache. Pure helpers normalise loosely
 * typed JSON flags (booleans, numbers, strings) so replies and cached profiles read the same way.
 */
package com.example.data.api

import android.content.Context
import com.example.util.AppConfig
import com.example.util.ProfileLinkItem
import com.example.util.SafeLog
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Cloud calls for publishing profiles, pushing comments and checking handle availability,
// plus helpers that read visibility and SIM-verification flags from JSON.
object HostingerSyncService {

    /**
     * Created once, when the object is first used, and reused by every request below.
     */
    private val client = AppConfig.buildPinnedClient()

    /**
     * Posts a rating and comment about a phone number. On success it returns the server's new
     * average rating and rating count, or 0.0 and 0 when the reply omits them. A reply without
     * success gives a failure carrying the server message, or "Comment failed".
     */
    suspend fun pushCommentToCloud(
        phone: String,
        rating: Float,
        comment: String,
        authorName: String,
        callerName: String,
        authorPhone: String = ""
    ): Result<Pair<Float, Int>> = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("action", "push_comment")
                put("phone", phone)
                put("rating", rating.toDouble())
                put("comment", comment)
                put("authorName", authorName)
                put("callerName", callerName)
                put("authorPhone", authorPhone)
            }
            val body = payload.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder().url(BASE_URL).post(body).build()
            // The use block closes the response even when reading or parsing the body throws.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""
                // A missing body becomes an empty string, which JSONObject rejects by throwing, so
                // the catch below reports it as a failure.
                val json = JSONObject(responseBody)
                if (json.optBoolean("success", false)) {
                    Result.success(
                        Pair(
                            json.optDouble("averageRating", 0.0).toFloat(),
                            json.optInt("ratingCount", 0)
                        )
                    )
                } else {
                    Result.failure(Exception(json.optString("message", "Comment failed")))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Asks the server whether a handle is free and returns the pair (available, server message).
     * Phone and email default to empty and are then sent as empty parameters.
     */
    suspend fun checkHandleAvailable(
        context: Context,
        handle: String,
        phone: String = "",
        email: String = ""
    ): Result<Pair<Boolean, String>> = withContext(Dispatchers.IO) {
        try {
            // Each value is URL-encoded as UTF-8 so spaces, & or + cannot split the query; for
            // example "a b&c" becomes "a+b%26c".
            val url = buildString {
                append("${BASE_URL}?action=check_handle")
                append("&handle=").append(URLEncoder.encode(handle, "UTF-8"))
                append("&phone=").append(URLEncoder.encode(phone, "UTF-8"))
                append("&email=").append(URLEncoder.encode(email, "UTF-8"))
            }
            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""
                val json = JSONObject(responseBody)
                if (json.optBoolean("success", false)) {
                    Result.success(
                        Pair(
                            json.optBoolean("available", false),
                            json.optString("message", "")
                        )
                    )
                } else {
                    Result.failure(Exception(json.optString("message", "Handle check failed")))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * True only when the key exists and holds a non-null value, since a JSON null counts as
     * absent. This lets a caller tell "not sent" apart from "sent as false".
     */
    fun hasSocialVisibilityFlag(profile: JSONObject?, key: String): Boolean =
        profile?.let { it.has(key) && !it.isNull(key) } ?: false

    /**
     * Accepts the several encodings a flag may arrive in. A Boolean is used as is, and a number is
     * truncated to Int and compared with zero. A string is true only for "1" or "true" in any
     * case. So 2.7 gives true, 0.5 gives false and "yes" gives false, and a missing key, null or
     * other type also gives false.
     */
    fun readSocialVisibilityFlag(profile: JSONObject?, key: String): Boolean {
        if (profile == null || !profile.has(key) || profile.isNull(key)) return false
        return when (val value = profile.opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> false
        }
    }

    // Reads an optional SIM flag from the master profile; null when the key is absent or of an unknown type.
    private fun readMasterSimVerifiedFlag(obj: JSONObject, key: String): Boolean? {
        // Uses the same coercion as readSocialVisibilityFlag, except that an unrecognised value
        // type yields null instead of false.
        if (!obj.has(key) || obj.isNull(key)) return null
        return when (val value = obj.opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> null
        }
    }

    /**
     * A readable isSimVerified always wins, even when it is false, while isVerified can only raise
     * the answer to true. For example {"isSimVerified":0,"isVerified":true} gives false,
     * {"isVerified":false} gives null and {"isVerified":"TRUE"} gives true.
     */
    fun readMasterSimVerified(profile: JSONObject?): Boolean? {
        if (profile == null) return null
        readMasterSimVerifiedFlag(profile, "isSimVerified")?.let { return it }
        if (readMasterSimVerifiedFlag(profile, "isVerified") == true) return true
        return null
    }

    /**
     * Maps the three-state flag to the 1/0 form the payload uses. Null stays null so the caller
     * can leave the field out.
     */
    fun simVerifiedFieldValue(known: Boolean?): Int? {
        return when (known) {
            true -> 1
            false -> 0
            null -> null
        }
    }

    /** Reads master-cloud SIM badge for this link (handle+phone/email). null = offline or unknown. */
    suspend fun masterSaysSimVerified(
        handle: String,
        phone: String,
        email: String
    ): Boolean? {
        // Any exception, from the network or from parsing, logs only the exception's class name
        // and returns null, the same as "unknown".
        return try {
            val url = buildString {
                append("${BASE_URL}?action=get_social_profile")
                append("&handle=").append(URLEncoder.encode(handle, "UTF-8"))
                append("&phone=").append(URLEncoder.encode(phone, "UTF-8"))
                append("&email=").append(URLEncoder.encode(email, "UTF-8"))
            }
            val get = Request.Builder().url(url).get().build()
            client.newCall(get).execute().use { putResponse ->
                val body = putResponse.body?.string().orEmpty()
                val json = JSONObject(body)
                // Because use is inline, this return exits the whole function, and the response is
                // closed first.
                if (!json.optBoolean("success", false)) return null
                // A missing or non-object "profile" reaches readMasterSimVerified as null and so
                // yields null.
                readMasterSimVerified(json.optJSONObject("profile"))
            }
        } catch (e: Exception) {
            SafeLog.e("HostingerSync", "masterSaysSimVerified failed: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Wrapper that keeps only the profile URL from the full publish result. Result.map passes
     * failures through unchanged.
     */
    suspend fun publishSocialProfile(
        context: Context,
        handle: String,
        displayName: String,
        headline: String,
        bio: String,
        phone: String,
        email: String = "",
        isSimVerified: Boolean? = null,
        avatarEmoji: String,
        links: List<ProfileLinkItem>,
        photoUrl: String = "",
        coverPhotoUrl: String = "",
        isEmailPublic: Boolean? = null,
        isPhonePublic: Boolean? = null
    ): Result<String> {
        return publishSocialProfileWithVisibility(
            context = context,
            handle = handle,
            displayName = displayName,
            headline = headline,
            bio = bio,
            phone = phone,
            email = email,
            isSimVerified = isSimVerified,
            avatarEmoji = avatarEmoji,
            links = links,
            photoUrl = photoUrl,
            coverPhotoUrl = coverPhotoUrl,
            isEmailPublic = isEmailPublic,
            isPhonePublic = isPhonePublic
        ).map { it.profileUrl }
    }

    /**
     * Publishes the profile. The caller's arguments shape both the request and, after success, the
     * locally cached profile.
     */
    suspend fun publishSocialProfileWithVisibility(
        context: Context,
        handle: String,
        displayName: String,
        headline: String,
        bio: String,
        phone: String,
        email: String = "",
        isSimVerified: Boolean? = null,
        avatarEmoji: String,
        links: List<ProfileLinkItem>,
        photoUrl: String = "",
        coverPhotoUrl: String = "",
        isEmailPublic: Boolean? = null,
        isPhonePublic: Boolean? = null
    ): Result<SocialProfilePublishResult> = withContext(Dispatchers.IO) {
        try {
            // The entitlement is read before the request is built and is sent as a JSON string,
            // not as a nested object.
            val entitlement = UserSession.entitlementJsonFor(context)
            val payload = JSONObject().apply {
                put("action", "publish_social_profile")
                put("handle", handle)
                put("displayName", displayName)
                put("headline", headline)
                put("bioText", bio)
                put("phone", phone)
                put("email", email)
                // The SIM flag is sent only when it is known.
                if (isSimVerified != null) put("isSimVerified", simVerifiedFieldValue(isSimVerified))
                put("avatarEmoji", avatarEmoji)
                put("photoUrl", photoUrl)
                put("coverPhotoUrl", coverPhotoUrl)
                put("entitlementJson", entitlement.toString())
                // Links become a JSON array serialised to a string. Each entry keeps only
                // platformName and platformUrl, in list order, and an empty list yields "[]".
                put("linksJson", JSONArray().apply {
                    links.forEach { l ->
                        put(JSONObject().apply {
                            put("platformName", l.platformName)
                            put("platformUrl", l.platformUrl)
                        })
                    }
                }.toString())
                // Visibility is sent as 1 or 0 only when the caller chose a value; null leaves the
                // field out of the payload.
                if (isEmailPublic != null) {
                    put("isEmailPublic", if (isEmailPublic) 1 else 0)
                }
                if (isPhonePublic != null) {
                    put("isPhonePublic", if (isPhonePublic) 1 else 0)
                }
            }
            val body = payload.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder().url(BASE_URL).post(body).build()
            // The inner try covers the network exchange and the cache update. The outer one covers
            // building the payload, including the entitlement lookup.
            try {
                client.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string() ?: ""
                    val json = JSONObject(responseBody)
                    if (json.optBoolean("success", false)) {
                        val updatedEmail = json.optString("updatedEmail", "")
                        // An updated email from the server replaces the stored one only when it is
                        // non-empty.
                        if (updatedEmail.isNotEmpty()) UserSession.updateEmail(context, updatedEmail)
                        // Prefer the visibility the server echoed; otherwise keep the requested value.
                        val emailPubAck = if (hasSocialVisibilityFlag(json, "isEmailPublic")) {
                            readSocialVisibilityFlag(json, "isEmailPublic")
                        } else {
                            isEmailPublic
                        }
                        val phonePubAck = if (hasSocialVisibilityFlag(json, "isPhonePublic")) {
                            readSocialVisibilityFlag(json, "isPhonePublic")
                        } else {
                            isPhonePublic
                        }
                        // The cache gets the requested values, with these exceptions: visibility
                        // uses the acknowledged flags, and the website is the first link's URL or
                        // empty. Empty photo URLs fall back to those UserSession already holds, so
                        // publishing without new photos keeps the old ones.
                        UserSession.updateSocialProfileCache(
                            context,
                            displayName = displayName,
                            headline = headline,
                            bio = bio,
                            handle = handle,
                            website = links.firstOrNull()?.platformUrl.orEmpty(),
                            avatarEmoji = avatarEmoji,
                            photoUrl = photoUrl.ifEmpty { UserSession.getProfilePicUrl(context) },
                            coverPhotoUrl = coverPhotoUrl.ifEmpty { UserSession.getCoverPhotoUrl(context) },
                            isPublished = true,
                            publishUrl = json.optString("profileUrl", ""),
                            forceUpdate = true,
                            isEmailPublic = emailPubAck,
                            isPhonePublic = phonePubAck
                        )
                        // profileUrl is read again here and is empty when absent. isVerified
                        // defaults to false when the reply lacks it.
                        Result.success(
                            SocialProfilePublishResult(
                                profileUrl = json.optString("profileUrl", ""),
                                isVerified = json.optBoolean("isVerified", false)
                            )
                        )
                    } else {
                        Result.failure(Exception(json.optString("message", "Publish failed")))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
