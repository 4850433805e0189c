/*
 * Builds a social profile payload, with its links, products and contact visibility, and posts it
 * to the save_social_profile action on the IO dispatcher. Nullable visibility and SIM flags are
 * resolved before the JSON is assembled. Caller values win, then the stored visibility settings or
 * the shared service's master check are used. The server's reply is mapped to a Result. Any thrown
 * exception, including a body that is not valid JSON, becomes Result.failure, and only the
 * exception's class name is logged.
 */
package com.example.data.api

import android.content.Context
import com.example.data.repository.SocialContactVisibility
import com.example.data.repository.SocialProfileVisibilityRepository
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

suspend fun saveSocialProfile(
    handle: String, 
    deviceId: String, 
    displayName: String, 
    headline: String, 
    bio: String, 
    phone: String, 
    email: String,
    isEmailPublic: Boolean?,
    isPhonePublic: Boolean?,
    isSimVerified: Boolean?,
    avatarEmoji: String,
    photoUrl: String,
    coverPhotoUrl: String,
    links: List<Pair<String, String>>,
    products: List<JSONObject>,
    context: Context? = null
): Result<Unit> {
    return withContext(Dispatchers.IO) {
        try {
            val linksArray = JSONArray()
            links.forEach { (title, url) ->
                val linkObj = JSONObject().apply {
                    put("title", title)
                    put("url", url)
                    // The icon comes from the first matching substring, ignoring case. A title
                    // such as "Chat on WhatsApp" gives WA. One that names both WhatsApp and
                    // Instagram still gives WA, because that test runs first. Anything else gives
                    // WEB.
                    put("icon", if (title.contains("WhatsApp", ignoreCase = true)) "WA" else if (title.contains("Instagram", ignoreCase = true)) "IG" else "WEB")
                }
                linksArray.put(linkObj)
            }
            
            val productsArray = JSONArray()
            // Product objects are added unchanged, and none of their fields are checked or filled
            // in here.
            products.forEach { p ->
                productsArray.put(p)
            }

            // Values passed by the caller win; otherwise fall back to the stored visibility and the master record.
            val visRepo = context?.let { SocialProfileVisibilityRepository(it) }
            // With no caller value and no context, visRepo is null and the comparison becomes null
            // == PUBLIC, so the flag resolves to false. The same holds for the phone flag below.
            val effectiveEmailPublic = isEmailPublic
                ?: (visRepo?.currentEmailVisibility() == SocialContactVisibility.PUBLIC)
            val effectivePhonePublic = isPhonePublic
                ?: (visRepo?.currentPhoneVisibility() == SocialContactVisibility.PUBLIC)
            val isSimVerifiedResolved = isSimVerified
                ?: HostingerSyncService.masterSaysSimVerified(handle, phone, email)

            val json = JSONObject().apply {
                put("handle", handle)
                put("deviceId", deviceId)
                put("displayName", displayName)
                put("headline", headline)
                put("bio", bio)
                put("phone", phone)
                put("email", email)
                put("is_email_public", effectiveEmailPublic)
                put("is_phone_public", effectivePhonePublic)
                // isSimVerified is written only when simVerifiedFieldValue returns non-null.
                // Otherwise the key is absent from the body.
                HostingerSyncService.simVerifiedFieldValue(isSimVerifiedResolved)?.let { put("isSimVerified", it) }
                put("avatarEmoji", avatarEmoji)
                put("photoUrl", photoUrl)
                put("coverPhotoUrl", coverPhotoUrl)
                put("links", linksArray)
                put("products", productsArray)
            }
            val requestBody = json.toString().toRequestBody(HostingerSyncService.JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url(HostingerSyncService.BASE_URL + "?action=save_social_profile")
                .post(requestBody)
                .build()
            HostingerSyncService.client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (body != null) {
                    val jsonResponse = JSONObject(body)
                    if (jsonResponse.optBoolean("success")) {
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception(jsonResponse.optString("error", "Failed to save social profile")))
                    }
                } else {
                    Result.failure(Exception("Empty response"))
                }
            }
        } catch (e: Exception) {
            SafeLog.e("HostingerSync", "saveSocialProfile exception: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }
}
