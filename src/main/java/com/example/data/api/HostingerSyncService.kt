/*
 * Sends profile, cover-photo, spam and social-link changes to one remote endpoint, choosing the
 * operation through the action query parameter on BASE_URL. Each suspend function switches to
 * Dispatchers.IO, builds a JSON object, posts it through the shared client with JSON_MEDIA_TYPE,
 * and blocks on execute inside that dispatcher. Results come back as Kotlin Result values.
 * Exceptions from building, sending or parsing are caught and returned as failures rather than
 * thrown, so callers only need to inspect the Result.
 */
package com.example.data.api

import android.content.Context
import android.util.Base64

import com.example.util.SafeLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object HostingerSyncService {

    suspend fun updateVerifiedProfile(
        phone: String,
        name: String,
        email: String,
        deviceId: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // Success needs both a 2xx status and success set to true in the body. Anything else
        // becomes a failure carrying the server's error text or a default message.
        return@withContext try {
            val url = "$BASE_URL?action=auth_setup_profile"
            val json = JSONObject().apply {
                put("phone", phone)
                put("name", name)
                put("email", email)
                put("deviceId", deviceId)
            }

            val request = Request.Builder()
                .url(url)
                .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            val response = client.newCall(request).execute()

            val responseBody = response.body?.string() ?: ""
            // A blank body is parsed as an empty object, so it yields the default error instead of
            // a JSON parse exception.
            val result = JSONObject(responseBody.ifBlank { "{}" })

            if (response.isSuccessful && result.optBoolean("success", false)) {
                Result.success(result.optString("message", "Profile updated successfully!"))
            } else {
                val err = result.optString("error", "Failed to update profile.")
                Result.failure(Exception(err))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    suspend fun uploadCoverPhoto(
        photoBytes: ByteArray,
        handle: String,
        phone: String,
        context: Context
    ): Result<String> = withContext(Dispatchers.IO) {
        return@withContext try {
            // NO_WRAP keeps the Base64 text on one line, so no newlines end up inside the JSON
            // string value.
            val base64Image = Base64.encodeToString(photoBytes, Base64.NO_WRAP)

            val json = JSONObject().apply {
                put("coverBase64", base64Image)
                put("handle", handle)
                put("phone", phone)
                put("deviceId", com.example.util.LicenseSecurityManager.getHardwareDeviceId(context))
            }

            val request = Request.Builder()
                .url("$BASE_URL?action=upload_cover_photo")
                .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""
                // Unlike the profile call, an empty or non-JSON body throws here and is returned
                // as a failure by the catch. The HTTP status is not checked, only the success
                // flag.
                val result = JSONObject(responseBody)
                if (result.optBoolean("success", false)) {
                    // Prefers coverPhotoUrl, falls back to photoUrl, and still succeeds with an
                    // empty string if neither key is present.
                    val photoUrl = result.optString("coverPhotoUrl", result.optString("photoUrl", ""))
                    Result.success(photoUrl)
                } else {
                    Result.failure(Exception(result.optString("error", "Failed to upload cover photo")))
                }
            }
        } catch (e: Exception) {
            com.example.util.SafeLog.e("HostingerSyncService", "uploadCoverPhoto failed", e)
            Result.failure(e)
        }
    }


    suspend fun updateCallerTagToCloud(): Result<Unit> = withContext(Dispatchers.IO) {
        return@withContext Result.success(Unit)
    }


    suspend fun unmarkSpamInCloud(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        return@withContext try {
            // Keep only digits and '+'
            val normalized = phone.replace(Regex("[^\\d+]"), "")
            // For example, "(555) 123-4567" is sent as "5551234567", and "+1 555-0100" as
            // "+15550100".
            val json = JSONObject().apply { put("phone", normalized) }

            val request = Request.Builder()
                .url("$BASE_URL?action=unmark_spam")
                .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            client.newCall(request).execute().use { response ->
                if (response.code == 200) {
                    Result.success(Unit)
                } else {
                    SafeLog.w("HostingerSync", "unmarkSpamInCloud HTTP ${response.code}")
                    Result.failure(Exception("HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            // Only the exception class name is logged, not its message.
            SafeLog.e("HostingerSync", "unmarkSpamInCloud exception: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }


    suspend fun updateSocialLink(
        handle: String,
        linkId: Int,
        title: String,
        url: String,
        icon: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        return@withContext try {
            val json = JSONObject().apply {
                put("handle", handle)
                put("id", linkId)
                put("title", title)
                put("url", url)
                put("icon", icon)
            }

            val request = Request.Builder()
                .url("$BASE_URL?action=update_social_link")
                .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                // A null body becomes an "Empty response" failure. An empty string body still
                // reaches JSONObject, throws there, and ends in the catch.
                if (responseBody != null) {
                    val result = JSONObject(responseBody)
                    if (result.optBoolean("success", false)) {
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception(result.optString("error", "Update failed")))
                    }
                } else {
                    Result.failure(Exception("Empty response"))
                }
            }
        } catch (e: Exception) {
            SafeLog.e("HostingerSync", "updateSocialLink exception: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }
}
