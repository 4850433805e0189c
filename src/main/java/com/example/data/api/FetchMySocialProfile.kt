/*
 * Loads the user's own social profile by putting the URL-encoded phone, email and handle into a
 * GET to the get_social_profile action. The reply is mapped into SocialProfileData and wrapped in
 * a Result. Both a true success flag and a profile object are required; otherwise the server's
 * error text, or "Profile not found", becomes the failure. Network errors, JSON errors and other
 * exceptions are logged and returned as failures rather than thrown.
 */
package com.example.data.api

import com.example.data.api.HostingerSyncService.SocialProfileData
import com.example.util.ProfileLinkItem
import com.example.util.SafeLog
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun HostingerSyncService.fetchMySocialProfile(phone: String, email: String, handle: String): Result<SocialProfileData> = withContext(Dispatchers.IO) {
    try {
        // Encoding stops characters such as '+' and '@' from being read as query syntax: '+'
        // becomes %2B, so "+15550102233" reaches the server intact.
        val encodedPhone = URLEncoder.encode(phone, "UTF-8")
        val encodedEmail = URLEncoder.encode(email, "UTF-8")
        val encodedHandle = URLEncoder.encode(handle, "UTF-8")
        val targetUrl = "$BASE_URL?action=get_social_profile&phone=$encodedPhone&email=$encodedEmail&handle=$encodedHandle"

        val request = Request.Builder().url(targetUrl).get().build()

        client.newCall(request).execute().use { response ->
            val rawResponse = response.body?.string() ?: ""
            val json = JSONObject(rawResponse)

            if (json.optBoolean("success", false) && json.has("profile")) {
                val pObj = json.getJSONObject("profile")
                val linksList = mutableListOf<ProfileLinkItem>()
                // Links are read from the top-level response, not from the profile object
                val linksArray = json.optJSONArray("links")
                if (linksArray != null) {
                    for (i in 0 until linksArray.length()) {
                        val l = linksArray.getJSONObject(i)
                        // A missing title or url becomes an empty string through optString, and a
                        // missing icon falls back to the link emoji.
                        linksList.add(
                            ProfileLinkItem(
                                title = l.optString("title"),
                                url = l.optString("url"),
                                iconType = l.optString("icon", "🔗"),
                                id = l.optInt("id")
                            )
                        )
                    }
                }
                
                // hasVisibilityFlags records whether either visibility key was present at all.
                // This separates a reply that set a flag to false from one that sent neither key.
                val data = SocialProfileData(
                    handle = pObj.optString("handle"),
                    displayName = pObj.optString("displayName"),
                    headline = pObj.optString("headline"),
                    bio = pObj.optString("bio"),
                    phone = pObj.optString("phone"),
                    email = pObj.optString("email"),
                    photoUrl = pObj.optString("photoUrl"),
                    coverPhotoUrl = pObj.optString("coverPhotoUrl", ""),
                    avatarEmoji = pObj.optString("avatarEmoji", "👤"),
                    isVerified = pObj.optInt("isVerified", 0) == 1,
                    links = linksList,
                    isEmailPublic = readSocialVisibilityFlag(pObj, "is_email_public"),
                    isPhonePublic = readSocialVisibilityFlag(pObj, "is_phone_public"),
                    knowsVisibilityFlags = hasSocialVisibilityFlag(pObj, "is_email_public") || hasSocialVisibilityFlag(pObj, "is_phone_public")
                )
                Result.success(data)
            } else {
                val errorMsg = json.optString("error", "Profile not found")
                Result.failure(Exception(errorMsg))
            }
        }
    } catch (e: Exception) {
        SafeLog.e("HostingerSyncService", "fetchMySocialProfile failed", e)
        Result.failure(e)
    }
}
