/*
 * Keeps this account's copy of the phone book in the backend's shared contact directory: a full
 * upload of the system phone book (get_shared_address_book reads it back), and the restore that
 * RestoreContactBookFromSupabase performs. The account is the signed-in one, or the profile phone
 * and email kept in the sensitive settings; the session token goes along when there is one.
 * Uploads need the person's agreement to share contacts, like every other backup.
 */
package com.example.data.sync

import android.content.Context
import com.example.ui.coordinators.SystemContactsPhonebookReader
import com.example.util.AppConfig
import com.example.util.BackupConsentRequiredException
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import com.example.util.SecurePreferencesVault
import com.example.util.SessionAuthManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SupabasePhonebookSyncManager {
    private const val TAG = "SupabaseSync"
    const val UPLOAD_ACTION = "sync_shared_address_book"

    val client: OkHttpClient by lazy { AppConfig.buildPinnedClient() }

    fun resolveUserPhone(context: Context): String =
        SessionAuthManager.currentUser.value?.phoneNumber?.trim()?.takeIf { it.isNotBlank() }
            ?: runCatching { SecurePreferencesVault.getSensitivePrefs(context).getString("user_profile_phone", "") }
                .getOrNull().orEmpty().trim()

    fun resolveUserEmail(context: Context): String =
        SessionAuthManager.currentUser.value?.email?.trim()?.takeIf { it.isNotBlank() }
            ?: runCatching { SecurePreferencesVault.getSensitivePrefs(context).getString("user_profile_email", "") }
                .getOrNull().orEmpty().trim()

    /** The signed-in cloud session token, or "" when there is none to send. */
    fun currentSessionToken(): String {
        val token = SessionAuthManager.currentUser.value?.authToken?.trim().orEmpty()
        return if (SessionAuthManager.isCloudSessionToken(token)) token else ""
    }

    suspend fun restoreContactBookFromSupabase(context: Context): Result<Int> =
        com.example.data.sync.restoreContactBookFromSupabase(context)

    /**
     * Uploads every person of the system phone book; the result is the number sent. Without the
     * agreement to share contacts it fails with [BackupConsentRequiredException].
     */
    suspend fun uploadAllPhonebookContacts(context: Context): Result<Int> {
        val scope = LocalProfileBackupManager.grantedBackupScope(context)
        if (scope?.includesContacts != true) {
            return Result.failure(BackupConsentRequiredException("Agree to share your contacts and they will travel to your account."))
        }
        return try {
            SessionAuthManager.ensureValidCloudSession(context)
            val people = SystemContactsPhonebookReader(context.applicationContext).read()
                ?: return Result.failure(IllegalStateException("The phone book could not be read."))
            val contacts = JSONArray()
            people.forEach { person ->
                contacts.put(JSONObject().apply {
                    put("phone", person.phone)
                    put("name", person.name)
                })
            }
            val body = JSONObject().apply {
                put("userPhone", resolveUserPhone(context))
                put("userEmail", resolveUserEmail(context))
                put("contacts", contacts)
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val token = currentSessionToken()
            val request = Request.Builder()
                .url("${AppConfig.cloudApiUrl}?action=$UPLOAD_ACTION")
                .post(body)
                .apply {
                    if (token.isNotBlank()) {
                        header("Authorization", "Bearer $token")
                        header("X-App-Token", token)
                    }
                }
                .build()
            client.newCall(request).execute().use { response ->
                val reply = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                if (response.isSuccessful && reply?.optBoolean("success", false) == true) {
                    SafeLog.i(TAG, "Uploaded ${people.size} phone book contacts to the shared contact directory")
                    Result.success(people.size)
                } else {
                    Result.failure(IllegalStateException(reply?.optString("error", "")?.ifBlank { null } ?: "HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "Phone book upload failed: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }
}
