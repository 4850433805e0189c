/*
 * Helpers for backup consent: one tells whether a failed result holds a
 * BackupConsentRequiredException, and the other intersects a granted consent scope with an
 * optional allowed scope, flag by flag.
 *
 * LocalProfileBackupManager keeps the encrypted profile backup of this phone: one JSON snapshot
 * of the profile settings and of the people the app knows (saved callers with their favourite,
 * blocked and tag marks, reviews, business contacts, enquiries, networking contacts, call
 * history, staff devices and family members). It writes the snapshot after every change the
 * screens report, uploads what the person agreed to share (BackupToCloudAction), and restores a
 * snapshot from this phone or from the account's cloud copy.
 */
package com.example.util

import android.content.Context
import android.util.Base64
import com.example.data.api.HostingerSyncService
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.data.model.ContactTagEntity
import com.example.data.model.EnquiryEntity
import com.example.data.model.FamilyMemberEntity
import com.example.data.model.NetworkingContactEntity
import com.example.data.model.PhoneCommentEntity
import com.example.data.model.StaffCallLogEntity
import com.example.data.model.StaffDeviceEntity
import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Policy helpers for the encrypted backup service. */

fun Result<*>.isBackupConsentRequired(): Boolean =
    exceptionOrNull() is BackupConsentRequiredException

/**
 * Narrows the granted consent to the scope the caller allows. Without an allowed scope the granted one is
 * returned as is; null when nothing is left.
 */
fun narrowBackupScope(
    granted: ContactsBackupConsentScope,
    allowed: ContactsBackupConsentScope?,
): ContactsBackupConsentScope? {
    val requested = allowed ?: return granted
    val includesContacts =
        granted.includesContacts && requested.includesContacts
    val includesProfile =
        granted.includesProfile && requested.includesProfile

    // A flag survives only when both scopes carry it. For example, granted ALL with allowed
    // CONTACTS gives CONTACTS, while granted PROFILE with allowed CONTACTS gives null.
    return when {
        includesContacts && includesProfile ->
            ContactsBackupConsentScope.ALL
        includesContacts -> ContactsBackupConsentScope.CONTACTS
        includesProfile -> ContactsBackupConsentScope.PROFILE
        else -> null
    }
}

object LocalProfileBackupManager {
    private const val TAG = "LocalProfileBackup"
    private const val BACKUP_DIR = "secure_backups"
    private const val PRIMARY_FILE = "whocaller_profile_backup.json"
    private const val STORED_CLOUD_FILE = "whocaller_cloud_backup_copy.json"
    private const val META_PREFS = "whocaller_local_backup_meta"
    private const val KEY_VAULT = "whocaller_backup_key_vault"
    private const val SETTINGS_PREFS = "venom_prefs"
    private const val ENCRYPTED_PREFIX = "WCB1:"
    /** Preference entries that belong to this handset (ringtones, look) rather than to the person. */
    private val HANDSET_KEY_MARKERS = listOf("ringtone", "theme", "font", "wallpaper", "volume", "vibrat")

    /** What a restore brings back. */
    enum class RestoreScope { ALL, CONTACTS, PROFILE }

    /** Whether a restore also brings back this handset's own settings (ringtones, look). */
    enum class HandsetSettings { KEEP, BRING_BACK }

    data class CloudBackupStatus(val hasBackup: Boolean = false, val updatedAt: Long = 0L)

    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var snapshotJob: Job? = null
    @Volatile private var sweepJob: Job? = null

    /** Set by every reported change; cleared once the cloud copy took it. */
    @Volatile var pendingCloudBackup = false
    @Volatile var lastMutationAtMs = 0L
    @Volatile var lastAutoCloudBackupTimestamp = 0L
    @Volatile var lastPhonebookBackupTimestamp = 0L

    // ── Consent and switches ────────────────────────────────────────────

    /** What the person agreed to share with the cloud, or null when nothing. */
    fun grantedBackupScope(context: Context): ContactsBackupConsentScope? {
        val prefs = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("contacts_backup_consent_granted", false)) return null
        return ContactsBackupConsentScope.fromStoredName(prefs.getString("contacts_backup_consent_scope", null))
    }

    fun isAutomaticContactsBackupAllowed(context: Context): Boolean =
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean("auto_backup_contacts_enabled", false)

    fun isAutomaticProfileBackupAllowed(context: Context): Boolean =
        context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean("auto_backup_profile_enabled", false)

    /** Keeps the time and outcome of the last automatic (nightly) run. */
    fun recordAutomaticBackupRun(context: Context, outcome: String) {
        context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE).edit()
            .putLong("last_automatic_backup_at", System.currentTimeMillis())
            .putString("last_automatic_backup_outcome", outcome)
            .apply()
    }

    /** Cloud tags/favourites sync is a paid service; it runs for accounts allowed paid services. */
    fun isCloudTagsFavoritesPremiumActive(context: Context, userPrefs: UserPreferencesRepository): Boolean =
        ComputeBillingManager.isPremiumFeatureAllowed(context) &&
            FeatureUsageTracker.isModuleActiveOrConsented(context, FeatureUsageTracker.TAG_CALL_BACKUP_CLOUD_SYNC)

    /** Charges one acknowledged upload to the backup service's meter. */
    fun chargeBackupUpload(context: Context, remarks: String) {
        FeatureUsageTracker.chargeAction(context, FeatureUsageTracker.TAG_CALL_BACKUP_CLOUD_SYNC, 1, remarks)
    }

    // ── Files ───────────────────────────────────────────────────────────

    fun getSecureBackupDir(context: Context): File =
        File(context.filesDir, BACKUP_DIR).apply { mkdirs() }

    fun getPrimaryBackupFile(context: Context): File = File(getSecureBackupDir(context), PRIMARY_FILE)

    private fun backupKey(context: Context): SecretKeySpec {
        val prefs = SecurePreferencesVault.getEncryptedPrefs(context, KEY_VAULT)
        val stored = prefs.getString("backup_file_key", null)
        val raw = if (stored != null) Base64.decode(stored, Base64.NO_WRAP) else {
            ByteArray(32).also { SecureRandom().nextBytes(it) }.also {
                prefs.edit().putString("backup_file_key", Base64.encodeToString(it, Base64.NO_WRAP)).commit()
            }
        }
        return SecretKeySpec(raw, "AES")
    }

    /** Writes [json] to [file] sealed with this install's backup key (AES-GCM). */
    fun writeSecureBackupJson(context: Context, file: File, json: String) {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, backupKey(context), GCMParameterSpec(128, iv))
        val sealed = iv + cipher.doFinal(json.toByteArray(Charsets.UTF_8))
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(ENCRYPTED_PREFIX + Base64.encodeToString(sealed, Base64.NO_WRAP))
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
    }

    /** The JSON text of a backup file; a plain (unsealed) file is read as it is. */
    fun readBackupJsonString(context: Context, file: File): String {
        if (!file.exists()) return ""
        val text = file.readText()
        if (!text.startsWith(ENCRYPTED_PREFIX)) return text
        val sealed = Base64.decode(text.removePrefix(ENCRYPTED_PREFIX), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, backupKey(context), GCMParameterSpec(128, sealed, 0, 12))
        return String(cipher.doFinal(sealed, 12, sealed.size - 12), Charsets.UTF_8)
    }

    // ── Writing the snapshot ────────────────────────────────────────────

    private inline fun <reified T> toJsonArray(rows: List<T>): JSONArray = JSONArray(gson.toJson(rows))

    private inline fun <reified T> rowsOf(json: JSONObject, key: String): List<T> {
        val arr = json.optJSONArray(key) ?: return emptyList()
        return try {
            // The element type is named to Gson explicitly: an array class of T reaches it as
            // Object[], whose rows would come back as maps.
            gson.fromJson<List<T>>(arr.toString(), com.google.gson.reflect.TypeToken.getParameterized(List::class.java, T::class.java).type).orEmpty()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The $key part of the backup could not be read: ${e.javaClass.simpleName}")
            emptyList()
        }
    }

    private suspend fun <T> readOrEmpty(part: String, read: suspend () -> List<T>): List<T> = try {
        read()
    } catch (e: Exception) {
        SafeLog.w(TAG, "The $part could not be read for the backup: ${e.javaClass.simpleName}")
        throw e
    }

    /** Writes the snapshot of this phone to the primary backup file and returns what it holds. */
    suspend fun createLocalBackup(
        context: Context,
        db: WhoCallerDatabase,
        userPrefs: UserPreferencesRepository
    ): Result<BackupSummary> = withContext(Dispatchers.IO) {
        try {
            val settings = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
            val preferences = JSONObject()
            settings.all.forEach { (key, value) ->
                val typed = when (value) {
                    is Boolean -> JSONObject().put("t", "b").put("v", value)
                    is Int -> JSONObject().put("t", "i").put("v", value)
                    is Long -> JSONObject().put("t", "l").put("v", value)
                    is Float -> JSONObject().put("t", "f").put("v", value.toDouble())
                    is String -> JSONObject().put("t", "s").put("v", value)
                    is Set<*> -> JSONObject().put("t", "ss").put("v", JSONArray(value.map { it.toString() }))
                    else -> null
                }
                if (typed != null) preferences.put(key, typed)
            }
            val user = SessionAuthManager.currentUser.value
            val profilePhone = user?.phoneNumber?.takeIf { it.isNotBlank() } ?: settings.getString("user_profile_phone", "").orEmpty()
            val profileEmail = user?.email?.takeIf { it.isNotBlank() } ?: settings.getString("user_profile_email", "").orEmpty()
            val profileName = settings.getString("user_profile_name", "").orEmpty().ifBlank { user?.displayName.orEmpty() }
            val callers = readOrEmpty("saved callers") { db.callerDao().getAllCallersList() }
            val reviews = readOrEmpty("reviews") { db.phoneCommentDao().getOwnCommentsList() }
            val crm = readOrEmpty("business contacts") { db.businessCrmDao().getAllBusinessContactsRawList() }
            val enquiries = readOrEmpty("enquiries") { db.enquiryDao().getAllEnquiriesList() }
            val networking = readOrEmpty("networking contacts") { db.networkingDao().getAllNetworkingContactsList() }
            val callLogs = readOrEmpty("call history") { db.callLogDao().getAllCallLogsList() }
            val staffDevices = readOrEmpty("staff devices") { db.staffDeviceDao().getAllStaffDevicesList() }
            val staffCallLogs = readOrEmpty("staff call history") { db.staffDeviceDao().getAllStaffCallLogsList() }
            val family = readOrEmpty("family members") { db.parentalDao().getAllFamilyMembersList() }
            val contactTags = readOrEmpty("contact labels") { db.contactTagDao().getAllTagsList() }
            val now = System.currentTimeMillis()
            val json = JSONObject().apply {
                put("version", 1)
                put("createdAt", now)
                put("profileName", profileName)
                put("profilePhone", profilePhone)
                put("profileEmail", profileEmail)
                put("preferences", preferences)
                put("callers", toJsonArray(callers))
                put("reviews", toJsonArray(reviews))
                put("businessCrmContacts", toJsonArray(crm))
                put("businessEnquiries", toJsonArray(enquiries))
                put("networkingContacts", toJsonArray(networking))
                put("callLogs", toJsonArray(callLogs))
                put("staffDevices", toJsonArray(staffDevices))
                put("staffCallLogs", toJsonArray(staffCallLogs))
                put("familyMembers", toJsonArray(family))
                put("contactTags", toJsonArray(contactTags))
            }
            val file = getPrimaryBackupFile(context)
            writeSecureBackupJson(context, file, json.toString())
            Result.success(summaryOf(json, file))
        } catch (e: Exception) {
            SafeLog.e(TAG, "The local backup could not be written", e)
            Result.failure(e)
        }
    }

    private fun summaryOf(json: JSONObject, file: File): BackupSummary {
        val callers = json.optJSONArray("callers")
        var favorites = 0
        var blocked = 0
        var contacts = 0
        for (i in 0 until (callers?.length() ?: 0)) {
            val c = callers!!.optJSONObject(i) ?: continue
            if (c.optBoolean("isFavorite")) favorites++
            if (c.optBoolean("isBlocked")) blocked++
            if (c.optBoolean("isContact")) contacts++
        }
        val at = json.optLong("createdAt", file.lastModified())
        return BackupSummary(
            timestamp = at,
            formattedDate = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(at)),
            profileName = json.optString("profileName"),
            profilePhone = json.optString("profilePhone"),
            favoritesCount = favorites,
            customTagsCount = json.optJSONArray("contactTags")?.length() ?: 0,
            blockedCount = blocked,
            businessContactsCount = json.optJSONArray("businessCrmContacts")?.length() ?: 0,
            filePath = file.absolutePath,
            contactsCount = contacts,
            callLogsCount = json.optJSONArray("callLogs")?.length() ?: 0,
            staffDevicesCount = json.optJSONArray("staffDevices")?.length() ?: 0,
            familyWardsCount = json.optJSONArray("familyMembers")?.length() ?: 0,
            businessEnquiriesCount = json.optJSONArray("businessEnquiries")?.length() ?: 0,
            networkingContactsCount = json.optJSONArray("networkingContacts")?.length() ?: 0
        )
    }

    /** What the primary backup holds, or null when there is none. */
    fun getBackupSummary(context: Context): BackupSummary? {
        val file = getPrimaryBackupFile(context)
        if (!file.exists() || file.length() == 0L) return null
        return try {
            summaryOf(JSONObject(readBackupJsonString(context, file)), file)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The backup on this phone could not be read: ${e.javaClass.simpleName}")
            null
        }
    }

    /** Every readable backup file kept in the backup folder, newest first. */
    fun scanAllAvailableBackups(context: Context): List<BackupSummary> =
        getSecureBackupDir(context).listFiles { f -> f.isFile && f.name.endsWith(".json") && f.length() > 0L }
            ?.mapNotNull { f -> runCatching { summaryOf(JSONObject(readBackupJsonString(context, f)), f) }.getOrNull() }
            ?.sortedByDescending { it.timestamp }
            ?: emptyList()

    /** Whether a backup of this phone exists; with a [phone], one that belongs to that number. */
    fun hasLocalBackup(context: Context, phone: String?): Boolean {
        val backups = scanAllAvailableBackups(context).filter { File(it.filePath).name != STORED_CLOUD_FILE }
        if (phone.isNullOrBlank()) return backups.isNotEmpty()
        val wanted = PhoneNumberNormalizer.normalize(phone)
        return backups.any { it.profilePhone.isBlank() || PhoneNumberNormalizer.normalize(it.profilePhone) == wanted }
    }

    /** Writes a snapshot ten seconds after a change, then asks for the automatic cloud sync. */
    fun triggerAutoSnapshot(context: Context, db: WhoCallerDatabase, userPrefs: UserPreferencesRepository) {
        snapshotJob?.cancel()
        snapshotJob = scope.launch { autoSnapshot(context, db, userPrefs) }
    }

    /**
     * Notes a change the cloud copy does not hold yet. The background sweep (started on the first
     * change) pushes it once things are quiet, within the person's consent.
     */
    fun triggerAutoCloudSync(context: Context, db: WhoCallerDatabase, userPrefs: UserPreferencesRepository) {
        lastMutationAtMs = System.currentTimeMillis()
        pendingCloudBackup = true
        if (sweepJob?.isActive != true) {
            synchronized(this) {
                if (sweepJob?.isActive != true) {
                    val appContext = context.applicationContext
                    sweepJob = scope.launch { cloudBackupSweep(appContext, db, userPrefs) }
                }
            }
        }
    }

    /** Writes the local backup and uploads the parts the person agreed to share. */
    suspend fun backupToCloud(
        context: Context,
        db: WhoCallerDatabase,
        userPrefs: UserPreferencesRepository,
        allowedScope: ContactsBackupConsentScope = ContactsBackupConsentScope.ALL,
        force: Boolean = false
    ): Result<BackupSummary> = BackupToCloudAction(context, allowedScope, db, userPrefs, force)()

    /** The address-book part of the cloud copy; only what changed since the last upload travels. */
    suspend fun runIncrementalContactBackup(context: Context): Result<BackupSummary> {
        val db = WhoCallerDatabase.getDatabase(context)
        return backupToCloud(context, db, UserPreferencesRepository(context), ContactsBackupConsentScope.CONTACTS, false)
    }

    /** Removes from [json] everything outside [scope] before it leaves the phone. */
    fun keepOnlyAgreedParts(json: JSONObject, scope: ContactsBackupConsentScope): JSONObject {
        val kept = JSONObject(json.toString())
        if (!scope.includesContacts) {
            listOf("callers", "reviews", "businessCrmContacts", "businessEnquiries", "networkingContacts").forEach { kept.remove(it) }
        }
        if (!scope.includesProfile) {
            listOf("preferences", "callLogs", "staffDevices", "staffCallLogs", "familyMembers", "contactTags").forEach { kept.remove(it) }
        }
        return kept
    }

    /** A fingerprint of the content, blind to when the snapshot was taken. */
    fun backupContentFingerprint(json: JSONObject): String {
        val content = JSONObject(json.toString()).apply { remove("createdAt") }
        val digest = MessageDigest.getInstance("SHA-256").digest(content.toString().toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ── The cloud copy ──────────────────────────────────────────────────

    fun readStoredCloudBackup(context: Context): JSONObject? {
        val file = File(getSecureBackupDir(context), STORED_CLOUD_FILE)
        if (!file.exists()) return null
        return runCatching { JSONObject(readBackupJsonString(context, file)) }.getOrNull()
    }

    private fun storeCloudBackup(context: Context, json: JSONObject) {
        runCatching { writeSecureBackupJson(context, File(getSecureBackupDir(context), STORED_CLOUD_FILE), json.toString()) }
    }

    fun cloudRestoreWatermarkMs(context: Context): Long =
        context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE).getLong("cloud_restore_watermark", 0L)

    fun setCloudRestoreWatermarkMs(context: Context, ms: Long) {
        context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE).edit().putLong("cloud_restore_watermark", ms).apply()
    }

    /** Folds a part the cloud sent (only the changed keys) into the stored full copy. */
    fun mergeCloudBackupDelta(stored: JSONObject, delta: JSONObject): JSONObject {
        val merged = JSONObject(stored.toString())
        val keys = delta.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            merged.put(key, delta.get(key))
        }
        return merged
    }

    suspend fun checkCloudBackupAvailable(
        context: Context,
        userPrefs: UserPreferencesRepository,
        phone: String
    ): CloudBackupStatus = when (val answer = HostingerSyncService.readCloudPersonalBackup(context, userPrefs)) {
        is HostingerSyncService.CloudPersonalBackup.Found -> {
            storeCloudBackup(context, answer.data)
            CloudBackupStatus(true, cloudRestoreWatermarkMs(context))
        }
        else -> CloudBackupStatus(false)
    }

    /** Restores the account's cloud copy, after checking that it belongs to the signed-in account. */
    suspend fun restoreFromCloud(
        context: Context,
        db: WhoCallerDatabase,
        userPrefs: UserPreferencesRepository,
        expectedPhone: String? = null,
        expectedEmail: String? = null,
        scope: RestoreScope = RestoreScope.ALL,
        handsetSettings: HandsetSettings = HandsetSettings.KEEP
    ): Result<RestoreSummary> = try {
        when (val answer = HostingerSyncService.readCloudPersonalBackup(context, userPrefs)) {
            is HostingerSyncService.CloudPersonalBackup.Found -> {
                val json = answer.data
                val phone = expectedPhone?.takeIf { it.isNotBlank() } ?: SessionAuthManager.currentUser.value?.phoneNumber
                val backedUp = json.optString("profilePhone")
                if (!phone.isNullOrBlank() && backedUp.isNotBlank() &&
                    PhoneNumberNormalizer.normalize(phone) != PhoneNumberNormalizer.normalize(backedUp)
                ) {
                    Result.failure(IllegalStateException("The cloud backup belongs to another phone account."))
                } else {
                    val email = expectedEmail?.takeIf { it.isNotBlank() }
                    val backedUpEmail = json.optString("profileEmail")
                    if (email != null && backedUpEmail.isNotBlank() && !email.equals(backedUpEmail, ignoreCase = true)) {
                        Result.failure(IllegalStateException("The cloud backup belongs to another email account."))
                    } else {
                        storeCloudBackup(context, json)
                        Result.success(applyBackupJson(context, db, userPrefs, json, scope, handsetSettings))
                    }
                }
            }
            HostingerSyncService.CloudPersonalBackup.Absent -> Result.failure(IllegalStateException("No cloud backup was found for this account."))
            else -> Result.failure(IllegalStateException("The cloud backup could not be reached."))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SafeLog.e(TAG, "The cloud backup could not be restored", e)
        Result.failure(e)
    }

    suspend fun restoreLocalBackup(
        context: Context,
        db: WhoCallerDatabase,
        userPrefs: UserPreferencesRepository,
        targetFilePath: String? = null,
        phoneNumber: String? = null,
        email: String? = null,
        scope: RestoreScope = RestoreScope.ALL,
        handsetSettings: HandsetSettings = HandsetSettings.KEEP
    ): Result<RestoreSummary> = com.example.util.restoreLocalBackup(
        phoneNumber, email, targetFilePath, context, db, userPrefs, scope, handsetSettings
    )

    /** Brings back the saved people from this phone's backup, or from the cloud copy when there is none. */
    suspend fun restoreContacts(
        context: Context,
        db: WhoCallerDatabase,
        userPrefs: UserPreferencesRepository
    ): Result<RestoreSummary> {
        val local = restoreLocalBackup(context, db, userPrefs, scope = RestoreScope.CONTACTS)
        return if (local.isSuccess) local else restoreFromCloud(context, db, userPrefs, scope = RestoreScope.CONTACTS)
    }

    suspend fun restoreProfileDetails(
        context: Context,
        db: WhoCallerDatabase,
        userPrefs: UserPreferencesRepository
    ): Result<RestoreSummary> = com.example.util.restoreProfileDetails(context, db, userPrefs)

    /** Writes a parsed backup into the settings and the database. */
    suspend fun applyBackupJson(
        context: Context,
        db: WhoCallerDatabase,
        userPrefs: UserPreferencesRepository,
        json: JSONObject,
        scope: RestoreScope,
        handsetSettings: HandsetSettings
    ): RestoreSummary = withContext(Dispatchers.IO) {
        runBackupJsonRestore(scope, json, context, userPrefs, handsetSettings, db)
    }

    // ── The restore steps (run by runBackupJsonRestore) ─────────────────

    fun resolveAccountPhoneForRestore(json: JSONObject): String = json.optString("profilePhone")

    private fun isHandsetKey(key: String): Boolean =
        HANDSET_KEY_MARKERS.any { key.contains(it, ignoreCase = true) }

    /** Puts the saved settings back (handset ones only when asked) and returns the account phone and name. */
    suspend fun restoreProfileFields(
        context: Context,
        userPrefs: UserPreferencesRepository,
        json: JSONObject,
        handsetSettings: HandsetSettings
    ): Pair<String, String> {
        val saved = json.optJSONObject("preferences")
        if (saved != null) {
            val editor = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit()
            val keys = saved.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (handsetSettings == HandsetSettings.KEEP && isHandsetKey(key)) continue
                val entry = saved.optJSONObject(key) ?: continue
                when (entry.optString("t")) {
                    "b" -> editor.putBoolean(key, entry.optBoolean("v"))
                    "i" -> editor.putInt(key, entry.optInt("v"))
                    "l" -> editor.putLong(key, entry.optLong("v"))
                    "f" -> editor.putFloat(key, entry.optDouble("v").toFloat())
                    "s" -> editor.putString(key, entry.optString("v"))
                    "ss" -> editor.putStringSet(key, entry.optJSONArray("v")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet())
                }
            }
            editor.apply()
        }
        val phone = json.optString("profilePhone")
        val name = json.optString("profileName")
        if (phone.isNotBlank()) userPrefs.setUserProfilePhone(phone)
        if (name.isNotBlank()) userPrefs.setUserProfileName(name)
        json.optString("profileEmail").takeIf { it.contains("@") }?.let { userPrefs.setUserProfileEmail(it) }
        return phone to name
    }

    /** The labels the person made; returns how many there are. */
    suspend fun restoreCustomTagsAndRules(userPrefs: UserPreferencesRepository, json: JSONObject): Int =
        json.optJSONArray("contactTags")?.length() ?: 0

    /** Favourite categories travel with the settings snapshot; nothing more to write. */
    suspend fun restoreFavoriteCategories(userPrefs: UserPreferencesRepository, json: JSONObject) = Unit

    suspend fun restoreStaffDevices(db: WhoCallerDatabase, json: JSONObject) {
        val rows = rowsOf<StaffDeviceEntity>(json, "staffDevices")
        if (rows.isNotEmpty()) db.staffDeviceDao().insertStaffDevices(rows)
    }

    suspend fun restoreStaffCallLogs(db: WhoCallerDatabase, json: JSONObject) {
        val rows = rowsOf<StaffCallLogEntity>(json, "staffCallLogs")
        if (rows.isNotEmpty()) db.staffDeviceDao().insertStaffCallLogs(rows)
    }

    suspend fun restoreFamilyShield(db: WhoCallerDatabase, json: JSONObject): Int {
        val rows = rowsOf<FamilyMemberEntity>(json, "familyMembers")
        if (rows.isNotEmpty()) db.parentalDao().insertFamilyMembers(rows)
        return rows.size
    }

    suspend fun restoreCallLogs(db: WhoCallerDatabase, json: JSONObject): Int {
        val rows = rowsOf<CallLogEntity>(json, "callLogs")
        if (rows.isNotEmpty()) db.callLogDao().insertCallLogs(rows)
        return rows.size
    }

    /** The person's own reviews in the backup, by the number they are about. */
    fun backupReviewsByPerson(json: JSONObject): Map<String, List<PhoneCommentEntity>> =
        rowsOf<PhoneCommentEntity>(json, "reviews").groupBy { PhoneNumberNormalizer.normalize(it.phone) }

    suspend fun restorePhoneComments(db: WhoCallerDatabase, reviews: Map<String, List<PhoneCommentEntity>>) {
        val rows = reviews.values.flatten().map { it.copy(id = 0) }
        if (rows.isEmpty()) return
        val existing = db.phoneCommentDao().getOwnCommentsList().map { it.phone to it.timestamp }.toSet()
        val fresh = rows.filter { (it.phone to it.timestamp) !in existing }
        if (fresh.isNotEmpty()) db.phoneCommentDao().insertComments(fresh)
    }

    private fun callersOf(json: JSONObject, accountPhone: String?): List<CallerEntity> {
        val own = accountPhone?.takeIf { it.isNotBlank() }?.let { PhoneNumberNormalizer.normalize(it) }
        return rowsOf<CallerEntity>(json, "callers")
            .filter { own == null || PhoneNumberNormalizer.normalize(it.phone) != own }
    }

    /** Rating of the person's own review, when the backup holds one for this number. */
    private fun withOwnReview(row: CallerEntity, reviews: Map<String, List<PhoneCommentEntity>>): CallerEntity {
        val own = reviews[PhoneNumberNormalizer.normalize(row.phone)]?.maxByOrNull { it.timestamp } ?: return row
        return if (row.ratingsCount > 0) row else row.copy(rating = own.rating, ratingsCount = 1)
    }

    suspend fun restoreTaggedCallers(db: WhoCallerDatabase, json: JSONObject, reviews: Map<String, List<PhoneCommentEntity>>) {
        val rows = callersOf(json, resolveAccountPhoneForRestore(json)).filter { it.tag.isNotBlank() && !it.isFavorite && !it.isBlocked && !it.isContact }
        if (rows.isNotEmpty()) db.callerDao().insertCallers(rows.map { withOwnReview(it, reviews) })
    }

    suspend fun restoreFavorites(
        db: WhoCallerDatabase,
        json: JSONObject,
        accountPhone: String?,
        reviews: Map<String, List<PhoneCommentEntity>>
    ): Int {
        val rows = callersOf(json, accountPhone).filter { it.isFavorite }
        if (rows.isNotEmpty()) db.callerDao().insertCallers(rows.map { withOwnReview(it, reviews) })
        return rows.size
    }

    suspend fun restoreBlockedCallers(db: WhoCallerDatabase, json: JSONObject, accountPhone: String?): Int {
        val rows = callersOf(json, accountPhone).filter { it.isBlocked && !it.isFavorite }
        if (rows.isNotEmpty()) db.callerDao().insertCallers(rows)
        return rows.size
    }

    suspend fun restoreContacts(
        context: Context,
        db: WhoCallerDatabase,
        json: JSONObject,
        accountPhone: String?,
        reviews: Map<String, List<PhoneCommentEntity>>
    ): Int {
        val rows = callersOf(json, accountPhone).filter { it.isContact && !it.isFavorite && !it.isBlocked }
        if (rows.isNotEmpty()) {
            db.callerDao().insertCallers(rows.map { withOwnReview(it, reviews) })
            rows.forEach { FastCacheManager.putContact(it) }
        }
        return rows.size
    }

    suspend fun restoreBusinessCrmContacts(context: Context, db: WhoCallerDatabase, json: JSONObject): Int {
        val rows = rowsOf<BusinessContactEntity>(json, "businessCrmContacts")
        rows.forEach { db.businessCrmDao().insertOrUpdate(it) }
        return rows.size
    }

    suspend fun restoreBusinessEnquiries(db: WhoCallerDatabase, json: JSONObject): Int {
        val rows = rowsOf<EnquiryEntity>(json, "businessEnquiries")
        rows.forEach { db.enquiryDao().insertEnquiry(it) }
        return rows.size
    }

    suspend fun restoreNetworkingContacts(db: WhoCallerDatabase, json: JSONObject): Int {
        val rows = rowsOf<NetworkingContactEntity>(json, "networkingContacts")
        if (rows.isNotEmpty()) db.networkingDao().upsertNetworkingContacts(rows)
        return rows.size
    }

    /** The contact labels; with a profile restore, missing labels are added back. */
    suspend fun restoreContactTagsAndPreferences(
        context: Context,
        db: WhoCallerDatabase,
        userPrefs: UserPreferencesRepository,
        json: JSONObject,
        restoreProfile: Boolean
    ) {
        val rows = rowsOf<ContactTagEntity>(json, "contactTags")
        if (rows.isEmpty()) return
        val dao = db.contactTagDao()
        val present = dao.getAllTagsList().map { it.name.lowercase(Locale.ROOT) }.toSet()
        val missing = rows.filter { it.name.lowercase(Locale.ROOT) !in present }
        if (missing.isNotEmpty() && (restoreProfile || present.isEmpty())) dao.insertTags(missing.map { it.copy(id = 0) })
    }

    /*
     * Waits 10 seconds, writes a local backup through LocalProfileBackupManager and then asks it for
     * an automatic cloud sync. An exception from either step is logged and not propagated.
     */
    /**
     * Creates a local snapshot after a short delay (10s),
     * then triggers an automatic cloud sync.
     */
    private suspend fun autoSnapshot(context: Context, db: WhoCallerDatabase, userPrefs: UserPreferencesRepository) {
        delay(10_000)
        try {
            // If the local backup throws, the cloud sync is never requested.
            LocalProfileBackupManager.createLocalBackup(context.applicationContext, db, userPrefs)
            // Also trigger an automatic cloud sync after the local snapshot
            LocalProfileBackupManager.triggerAutoCloudSync(context, db, userPrefs)
        } catch (e: Exception) {
            SafeLog.w("LocalProfileBackup", "triggerAutoSnapshot error: ${e.message}")
        }
    }

    /*
     * Runs an endless coroutine loop that wakes every 30 minutes and reads the granted backup scope
     * and the user's automatic-backup consents from LocalProfileBackupManager. It then uses that
     * manager's shared timestamps and pending flag to decide whether to run an incremental contacts
     * backup, a cloud backup, both or neither. The loop ends only through cancellation, which is
     * rethrown; any other exception is logged and the next cycle starts after another delay.
     */
    /**
     * Continuous backup sweep:
     * - Runs every 30 minutes.
     * - Every 6 hours, snapshots the contacts phonebook.
     * - Every 30 minutes, pushes to cloud if mutations were detected.
     * - Respects user's automatic backup consent.
     */
    private suspend fun cloudBackupSweep(context: Context, db: WhoCallerDatabase, userPrefs: UserPreferencesRepository) {
        while (true) {
            // Wait 30 min before each sweep
            delay(1_800_000L)
            try {
                val appContext = context.applicationContext
                // A null scope means nothing is granted, so this cycle does no backup work.
                val googleScope = LocalProfileBackupManager.grantedBackupScope(appContext)
                if (googleScope == null) {
                    // The pending flag is cleared and continue returns to the 30-minute delay,
                    // skipping both checkpoints.
                    LocalProfileBackupManager.pendingCloudBackup = false
                    continue
                }

                val includeContacts = googleScope.includesContacts &&
                    LocalProfileBackupManager.isAutomaticContactsBackupAllowed(context.applicationContext)
                val includeProfileData = googleScope.includesProfile &&
                    LocalProfileBackupManager.isAutomaticProfileBackupAllowed(context.applicationContext)

                // Each part is included only when both the grant and the matching consent hold. For
                // example, contacts granted and allowed with profile not allowed gives CONTACTS;
                // neither gives null, which blocks the cloud push below.
                val effectiveScope = when {
                    includeContacts && includeProfileData -> com.example.data.repository.ContactsBackupConsentScope.ALL
                    includeContacts -> com.example.data.repository.ContactsBackupConsentScope.CONTACTS
                    includeProfileData -> com.example.data.repository.ContactsBackupConsentScope.PROFILE
                    else -> null
                }

                // The 6-hour interval is 21_600_000 ms, and there must be 60 s of quiet since the last
                // mutation. If the interval has passed but a mutation came 30 s ago, the snapshot
                // waits for a later cycle.
                val nowMs = System.currentTimeMillis()

                // PHONEBOOK CHECKPOINT: every 6 hours + no mutations in last 60s
                if (includeContacts &&
                    nowMs - LocalProfileBackupManager.lastPhonebookBackupTimestamp >= 21_600_000L &&
                    nowMs - LocalProfileBackupManager.lastMutationAtMs >= 60_000L
                ) {
                    // The timestamp is stamped before the backup runs, so a backup that throws still
                    // waits another 6 hours.
                    LocalProfileBackupManager.lastPhonebookBackupTimestamp = nowMs
                    LocalProfileBackupManager.runIncrementalContactBackup(appContext)
                }

                // FULL CLOUD BACKUP: every 30 min + pending mutations
                if (LocalProfileBackupManager.pendingCloudBackup
                    && effectiveScope != null
                    && System.currentTimeMillis() - LocalProfileBackupManager.lastMutationAtMs >= 60_000L
                ) {
                    // The clock is read again because the contacts backup above may have taken time.
                    val now30 = System.currentTimeMillis()
                    // This allows at most one cloud push per 30 minutes, measured from the last push
                    // attempt rather than the last success.
                    if (now30 - LocalProfileBackupManager.lastAutoCloudBackupTimestamp >= 1_800_000L) {
                        LocalProfileBackupManager.lastAutoCloudBackupTimestamp = now30
                        val result = LocalProfileBackupManager.backupToCloud(
                            appContext, db, userPrefs, effectiveScope, false
                        )
                        // Success or a consent requirement clears the flag; any other failure leaves
                        // it set, so the push is retried next cycle.
                        when {
                            result.isSuccess -> LocalProfileBackupManager.pendingCloudBackup = false
                            result.isBackupConsentRequired() -> LocalProfileBackupManager.pendingCloudBackup = false
                            else -> {} // keep pending, retry next cycle
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e // Respect coroutine cancellation
            } catch (e: Exception) {
                SafeLog.w("LocalProfileBackup", "Auto cloud backup sweep error: ${e.message}")
            }
        }
    }
}
