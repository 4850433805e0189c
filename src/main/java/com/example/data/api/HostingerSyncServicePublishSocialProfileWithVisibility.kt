/*
 * Builds a social profile JSON payload, posts it to the save_social_profile action on the IO
 * dispatcher and wraps the outcome in a Result. The contact visibility flags come from the
 * caller's arguments, or from the locally stored visibility when those are null. SIM verification
 * comes from the argument, or from masterSaysSimVerified when it is null. On success, a profile
 * URL built on the device is combined with the optional visibility fields the server echoes back.
 */
package com.example.data.api

import android.content.Context

import com.example.data.api.HostingerSyncService.BASE_URL
import com.example.data.api.HostingerSyncService.JSON_MEDIA_TYPE
import com.example.data.api.HostingerSyncService.SocialProfilePublishResult
import com.example.data.api.HostingerSyncService.client
import com.example.data.api.HostingerSyncService.masterSaysSimVerified
import com.example.data.api.HostingerSyncService.simVerifiedFieldValue
import com.example.data.repository.SocialContactVisibility
import com.example.data.repository.SocialProfileVisibilityRepository
import com.example.util.CountryCodeHelper
import com.example.util.LicenseSecurityManager
import com.example.util.ProfileLinkItem
import com.example.util.ProfileLinksHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Publishes the social profile with its contact visibility.
 * When [isSimVerified] is null, the master database is asked for the verified status.
 */
internal suspend fun publishSocialProfileWithVisibility(
    context: Context,
    isEmailPublic: Boolean? = null,
    isPhonePublic: Boolean? = null,
    isSimVerified: Boolean? = null,
    handle: String,
    phone: String,
    email: String,
    displayName: String,
    headline: String,
    bio: String,
    avatarEmoji: String,
    photoUrl: String,
    coverPhotoUrl: String,
    links: List<ProfileLinkItem>
): Result<SocialProfilePublishResult> = withContext(Dispatchers.IO) {
    try {
        val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
        
        // Use explicit overrides if provided, fall back to the locally stored visibility otherwise
        val localVisibilityRepo = SocialProfileVisibilityRepository(context)
        // A null argument means unspecified. A stored visibility counts as public only when it
        // equals PUBLIC exactly, and any other value sends false.
        val resolvedEmailPublic = isEmailPublic ?: (localVisibilityRepo.currentEmailVisibility() == SocialContactVisibility.PUBLIC)
        val resolvedPhonePublic = isPhonePublic ?: (localVisibilityRepo.currentPhoneVisibility() == SocialContactVisibility.PUBLIC)
        // masterSaysSimVerified runs only when the caller passed null, so an explicit true or
        // false skips it.
        val resolvedSimVerified = isSimVerified ?: masterSaysSimVerified(handle, phone, email)

        val json = JSONObject().apply {
            put("handle", handle)
            put("deviceId", deviceId)
            put("displayName", displayName)
            put("headline", headline)
            put("bio", bio)
            put("phone", phone)
            put("email", email)
            put("is_email_public", resolvedEmailPublic)
            put("is_phone_public", resolvedPhonePublic)
            // When simVerifiedFieldValue yields null, the isSimVerified key is left out of the
            // payload entirely rather than sent as null.
            simVerifiedFieldValue(resolvedSimVerified)?.let { put("isSimVerified", it) }
            put("avatarEmoji", avatarEmoji)
            put("photoUrl", photoUrl)
            put("coverPhotoUrl", coverPhotoUrl)
            val linksArray = JSONArray()
            // Links with blank URLs are dropped. For example, three links where one URL is only
            // spaces send an array of two. Titles and icon types are not checked.
            links.forEach { link ->
                if (link.url.isNotBlank()) {
                    linksArray.put(JSONObject().apply {
                        put("title", link.title)
                        put("url", link.url)
                        put("icon", link.iconType)
                    })
                }
            }
            // The links key is always sent, as an empty array when no link survives.
            put("links", linksArray)
        }

        val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$BASE_URL?action=save_social_profile")
            .post(body)
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string() ?: ""
            // A missing or non-JSON body makes this constructor throw, and the outer catch turns
            // that into a failure.
            val resultObj = JSONObject(responseBody)
            if (resultObj.optBoolean("success", false)) {
                val countryCode = try {
                    CountryCodeHelper.detectCountry(context).code
                } catch (e: Exception) { "IN" }
                val publicUrl = ProfileLinksHelper.getProfileUrl(phone, countryCode)
                // The URL built from the phone number takes precedence. The server's profileUrl is
                // used only when that URL is blank, and an empty string is used when the server
                // gives none either.
                val fallbackUrl = if (publicUrl.isNotBlank()) publicUrl else resultObj.optString("profileUrl", "")
                
                // The has checks keep these values null when the server omits the key, so callers
                // can tell "not reported" from false.
                val stored = if (resultObj.has("contactVisibilityStored")) resultObj.optBoolean("contactVisibilityStored", false) else null
                val emailPub = if (resultObj.has("isEmailPublic")) resultObj.optBoolean("isEmailPublic", false) else null
                val phonePub = if (resultObj.has("isPhonePublic")) resultObj.optBoolean("isPhonePublic", false) else null
                
                Result.success(
                    SocialProfilePublishResult(
                        profileUrl = fallbackUrl,
                        contactVisibilityStored = stored,
                        isEmailPublic = emailPub,
                        isPhonePublic = phonePub
                    )
                )
            } else {
                // The server's error text becomes the exception message, with a generic message
                // when the error key is absent.
                Result.failure(Exception(resultObj.optString("error", "Failed to publish profile")))
            }
        }
    } catch (e: Exception) {
        // Failures in building the payload, on the network or in parsing are returned as
        // Result.failure instead of being thrown.
        Result.failure(e)
    }
}
