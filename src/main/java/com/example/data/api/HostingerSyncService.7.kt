/*
 * Reads and writes this account's cloud data through one OkHttp client from
 * AppConfig.buildPinnedClient, with every network call moved onto Dispatchers.IO. The phonebook
 * upload, the shared-name lookup and the pending-work push only switch dispatcher and hand off to
 * request helpers. The profile-restore read works out the account identity and decides between a
 * full copy and only the changes since a stored watermark. It then posts JSON and sorts the reply
 * into Found, Absent or Unreachable. A partial reply is merged into the locally stored copy, and
 * the reply's updatedAt becomes the next watermark.
 */
package com.example.data.api

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.data.sync.PendingWork
import com.example.data.sync.PushOutcome
import com.example.util.AppConfig
import com.example.util.LicenseSecurityManager
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import com.example.util.SessionAuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object HostingerSyncService {

    /**
     * Created once, when the object is first used, and shared by every call here, including the
     * default for askSharedNamePool.
     */
    private val client: OkHttpClient = AppConfig.buildPinnedClient()
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    suspend fun uploadPhonebookBackupDelta(
        deviceId: String,
        ownerPhone: String,
        cursor: String,
        entries: List<PhonebookBackupEntry>,
        deletedKeys: List<String> = emptyList(),
    ): Result<PhonebookBackupAck> = withContext(Dispatchers.IO) {
        // The helper takes its arguments in a different order from this signature (entries,
        // deletedKeys, cursor, deviceId, ownerPhone), so keep the two in step when changing
        // either.
        uploadPhonebookBackupDeltaRequest(
            entries, deletedKeys, cursor, deviceId, ownerPhone,
        )
    }

    /**
     * Looks up the name the community's shared name pool holds for [phone].
     *
     * Returns the name when the pool knows one, otherwise null.
     */
    suspend fun lookupSharedContactName(phone: String): String? =
        (askSharedNamePool(phone) as? SharedNameAnswer.Known)?.name

    /** Asks the shared name pool about one number, on the IO dispatcher. */
    private suspend fun askSharedNamePool(
        phone: String,
        httpClient: OkHttpClient = client,
    ): SharedNameAnswer = withContext(Dispatchers.IO) {
        // The httpClient parameter lets a caller supply a different client; the public lookup
        // always uses the shared one.
        askSharedNameRequest(phone, httpClient)
    }

    /**
     * Ships the queued work to the cloud; the network leg runs on the IO
     * dispatcher.
     */
    suspend fun pushPendingWork(
        context: Context,
        db: WhoCallerDatabase,
        userPrefs: UserPreferencesRepository,
        work: List<PendingWork>,
    ): PushOutcome {
        return withContext(Dispatchers.IO) { pushPendingWorkRequest(work, context, userPrefs, db) }
    }

    /**
     * The device id, phone number and e-mail the cloud knows this account by.
     * The signed-in profile's non-blank values win; otherwise the stored
     * preferences are read, falling back to an empty string.
     */
    private suspend fun cloudAccountIdentity(
        context: Context,
        userPrefs: UserPreferencesRepository,
    ): Triple<String, String, String> {
        val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
        val profile = SessionAuthManager.currentUser.value
        // firstOrNull takes only the first value the preferences flow emits, so this read does not
        // keep waiting for later changes.
        val phone = profile?.phoneNumber?.takeUnless { it.isBlank() }
            ?: (userPrefs.getUserProfilePhone().firstOrNull() ?: "")
        val email = profile?.email?.takeUnless { it.isBlank() }
            ?: (userPrefs.getUserProfileEmail().firstOrNull() ?: "")
        return Triple(deviceId, phone, email)
    }

    /**
     * Asks the cloud for the user's own saved profile backup.
     *
     * Never throws on a failed request: an unreadable answer maps to
     * Unreachable, the cloud's "No cloud backup" answer to Absent.
     */
    suspend fun readCloudPersonalBackup(
        context: Context,
        userPrefs: UserPreferencesRepository,
    ): CloudPersonalBackup {
        return try {
            val (deviceId, userPhone, userEmail) = cloudAccountIdentity(context, userPrefs)
            // Read before the request because it both decides whether a part may be asked for and
            // is the base that a part is merged into.
            val storedCopy = LocalProfileBackupManager.readStoredCloudBackup(context.applicationContext)
            // If the watermark is 3 hours old and a stored copy exists, the watermark is sent as
            // since. If it is 25 hours old, in the future, or there is no stored copy, zero is
            // sent and the cloud returns the full copy.
            val sinceMs = cloudRestorePartSinceMs(
                LocalProfileBackupManager.cloudRestoreWatermarkMs(context.applicationContext),
                // A part can only be folded into a copy this phone holds.
                storedCopy != null,
            )
            val payload = JSONObject().apply {
                put("deviceId", deviceId)
                put("userPhone", userPhone)
                put("userEmail", userEmail)
                // Ask only for what changed since the watermark; the cloud
                // answers `partial: true` for such a part.
                if (sinceMs > 0L) put("since", sinceMs)
            }
            val request = Request.Builder()
                .url("$BASE_URL?action=restore_profile_data")
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            // Session auth is added to the builder, so this call must stay before build().
            applySessionAuth(request)
            // use closes the response on every path, including the early returns inside it. The
            // body is read before the status check, so it is read even for a failed reply.
            client.newCall(request.build()).execute().use { response ->
                val bodyText = response.body?.string()
                if (!response.isSuccessful) return CloudPersonalBackup.Unreachable
                // A missing body becomes an empty string, which JSONObject rejects, so it ends as
                // Unreachable.
                val root = runCatching { JSONObject(bodyText ?: "") }.getOrNull()
                    ?: return CloudPersonalBackup.Unreachable
                val backup = when {
                    // Only an error text containing "No cloud backup", in any letter case, counts
                    // as Absent; every other failure counts as Unreachable.
                    !root.optBoolean("success") -> {
                        val error = root.optString("error", "")
                        // The cloud's own answer that nothing was ever saved.
                        if (error.contains("No cloud backup", ignoreCase = true)) {
                            CloudPersonalBackup.Absent
                        } else {
                            CloudPersonalBackup.Unreachable
                        }
                    }
                    // A profile synthesised from the social profile is not the
                    // user's own saved data.
                    root.optBoolean("isSynthesizedFromSocialProfile") -> CloudPersonalBackup.Absent
                    else -> {
                        // backupData may arrive as a nested object or as a JSON string. Any other
                        // type, or a string that cannot be parsed, gives an empty object that is
                        // still reported as Found.
                        val data = root.opt("backupData")
                        val json = when (data) {
                            is JSONObject -> data
                            is String -> runCatching { JSONObject(data) }.getOrNull() ?: JSONObject()
                            else -> JSONObject()
                        }
                        // A part is folded into the stored full copy; without
                        // one it cannot be read as a whole backup.
                        val backupData = if (!root.optBoolean("partial")) json
                        else {
                            when {
                                // This return leaves the whole function, so the watermark is not
                                // moved forward and the next read asks again from the same point.
                                storedCopy == null -> {
                                    SafeLog.w("HostingerSync", "The account's copy could not be read: the cloud sent only a part, and this phone holds no copy to fold it into")
                                    return CloudPersonalBackup.Unreachable
                                }
                                else -> LocalProfileBackupManager.mergeCloudBackupDelta(storedCopy, json)
                            }
                        }
                        // Remember the `updatedAt` this answer carried, so a
                        // later read asks only for what changed after it.
                        val answeredAtMs = root.optLong("updatedAt", 0L)
                        // A full reply moves the watermark forward too. A reply without a positive
                        // updatedAt leaves the old watermark in place.
                        if (answeredAtMs > 0L) LocalProfileBackupManager.setCloudRestoreWatermarkMs(context.applicationContext, answeredAtMs)
                        CloudPersonalBackup.Found(backupData)
                    }
                }
                backup
            }
        } catch (e: Exception) {
            // Catches network errors and failures thrown by the helpers above. Only the
            // exception's class name is logged, never its message.
            SafeLog.w("HostingerSync", "The account's copy could not be read: ${e.javaClass.simpleName}")
            CloudPersonalBackup.Unreachable
        }
    }

    /**
     * Where the "send only what changed since X" read starts. Zero means
     * "no part: read in full". A part is only asked for when this phone holds
     * a stored copy and the watermark is less than a day old.
     */
    private fun cloudRestorePartSinceMs(watermarkMs: Long, holdsStoredCopy: Boolean): Long =
        if (watermarkMs > 0L && holdsStoredCopy && System.currentTimeMillis() - watermarkMs in 0 until 24L * 60 * 60 * 1000) watermarkMs else 0L

}
