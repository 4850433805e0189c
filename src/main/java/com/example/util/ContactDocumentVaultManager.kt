/*
 * The per-contact document vault ("Drive"): files, scans and text notes kept in the app's private
 * storage, one folder per contact number, with a JSON metadata list beside the files. Files come
 * in from a picked Uri, a scanned Bitmap or typed text; each gets an id, its size, type and time,
 * and optional notes. A file can be copied to the cloud drive (a paid add-on); deleting a file
 * that has a cloud copy also asks the master to purge that copy. Work is done on the caller's thread; the screens call in from IO coroutines.
 */
package com.example.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.comparisons.compareValues
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ContactDocumentVaultManager {
    private const val TAG = "ContactDocVault"
    private const val VAULT_DIR = "contact_vault"
    private const val METADATA_FILE = "vault_metadata.json"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One stored file. [localPath] is its place in app storage; [cloudUrl] is blank without a cloud copy. */
    data class ContactVaultFile(
        val fileId: String,
        val phone: String,
        val contactName: String,
        val fileName: String,
        val localPath: String,
        val mimeType: String,
        val sizeBytes: Long,
        val createdAt: Long,
        val notes: String = "",
        val cloudUrl: String = ""
    ) {
        /** The contact as the business screens name it. */
        val clientName: String get() = contactName
        val customNotes: String get() = notes
        val uriString: String get() = Uri.fromFile(File(localPath)).toString()
        val isPdf: Boolean get() = mimeType == "application/pdf"
        val isImage: Boolean get() = mimeType.startsWith("image/")
        val isVideo: Boolean get() = mimeType.startsWith("video/")
        val isNote: Boolean get() = mimeType == "text/plain"
        val formattedSize: String
            get() = when {
                sizeBytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", sizeBytes / (1024.0 * 1024.0))
                sizeBytes >= 1024L -> String.format(Locale.US, "%.1f KB", sizeBytes / 1024.0)
                else -> "$sizeBytes B"
            }
        val formattedDate: String
            get() = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(createdAt))
    }

    /** Newest-first order of the files read from the vault metadata. */
    internal val vaultMetadataNewestFirst =
        Comparator<ContactVaultFile> { first, second ->
            compareValues(second.createdAt, first.createdAt)
        }

    /** Newest-first order of the vault files listed across all contacts. */
    internal val allVaultFilesNewestFirst =
        Comparator<ContactVaultFile> { first, second ->
            compareValues(second.createdAt, first.createdAt)
        }

    private fun vaultRoot(context: Context) = File(context.filesDir, VAULT_DIR)

    /** The folder of one contact; the number is reduced to file-name-safe characters. */
    private fun contactDir(context: Context, phone: String): File {
        val safe = phone.trim().replace(Regex("[^A-Za-z0-9+_-]"), "_").ifBlank { "Unknown" }
        return File(vaultRoot(context), safe)
    }

    @Synchronized
    private fun readVaultMetadata(dir: File): MutableList<ContactVaultFile> {
        val meta = File(dir, METADATA_FILE)
        if (!meta.exists()) return mutableListOf()
        return try {
            val arr = JSONArray(meta.readText())
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                ContactVaultFile(
                    fileId = o.optString("fileId"),
                    phone = o.optString("phone"),
                    contactName = o.optString("contactName"),
                    fileName = o.optString("fileName"),
                    localPath = o.optString("localPath"),
                    mimeType = o.optString("mimeType", "*/*"),
                    sizeBytes = o.optLong("sizeBytes"),
                    createdAt = o.optLong("createdAt"),
                    notes = o.optString("notes"),
                    cloudUrl = o.optString("cloudUrl")
                )
            }.sortedWith(vaultMetadataNewestFirst).toMutableList()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The vault list of a contact could not be read: ${e.message}")
            mutableListOf()
        }
    }

    @Synchronized
    private fun writeVaultMetadata(dir: File, files: List<ContactVaultFile>) {
        dir.mkdirs()
        val arr = JSONArray()
        files.forEach { f ->
            arr.put(JSONObject().apply {
                put("fileId", f.fileId)
                put("phone", f.phone)
                put("contactName", f.contactName)
                put("fileName", f.fileName)
                put("localPath", f.localPath)
                put("mimeType", f.mimeType)
                put("sizeBytes", f.sizeBytes)
                put("createdAt", f.createdAt)
                put("notes", f.notes)
                put("cloudUrl", f.cloudUrl)
            })
        }
        File(dir, METADATA_FILE).writeText(arr.toString())
    }

    /** Stores [target] under a fresh id and adds it to the contact's list. */
    private fun register(
        context: Context,
        phone: String,
        contactName: String,
        target: File,
        notes: String
    ): ContactVaultFile {
        val dir = contactDir(context, phone)
        val entry = ContactVaultFile(
            fileId = UUID.randomUUID().toString(),
            phone = phone,
            contactName = contactName,
            fileName = target.name,
            localPath = target.absolutePath,
            mimeType = FileOpenerHelper.getMimeType(target.name, "application/octet-stream"),
            sizeBytes = target.length(),
            createdAt = System.currentTimeMillis(),
            notes = notes
        )
        synchronized(this) {
            val files = readVaultMetadata(dir)
            files.add(0, entry)
            writeVaultMetadata(dir, files)
        }
        return entry
    }

    /** A name not yet taken in [dir]: "scan.jpg" becomes "scan (1).jpg" when needed. */
    private fun freeFile(dir: File, wanted: String): File {
        val clean = wanted.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifBlank { "file" }
        var candidate = File(dir, clean)
        var n = 1
        while (candidate.exists()) {
            val dot = clean.lastIndexOf('.')
            val stem = if (dot > 0) clean.substring(0, dot) else clean
            val ext = if (dot > 0) clean.substring(dot) else ""
            candidate = File(dir, "$stem ($n)$ext")
            n++
        }
        return candidate
    }

    private fun displayNameOf(context: Context, uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    } catch (e: Exception) {
        null
    } ?: uri.lastPathSegment?.substringAfterLast('/')

    /**
     * Copies the picked [uri] into the contact's folder. [title], when given, names the file (the
     * picked file's extension is kept). Returns null when the content could not be read.
     */
    fun addFileToVault(
        context: Context,
        phone: String,
        contactName: String,
        uri: Uri,
        notes: String = "",
        title: String = ""
    ): ContactVaultFile? {
        return try {
            val picked = displayNameOf(context, uri) ?: "document_${System.currentTimeMillis()}"
            val ext = picked.substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 5 }
            val name = when {
                title.isBlank() -> picked
                ext != null && !title.endsWith(".$ext", ignoreCase = true) -> "$title.$ext"
                else -> title
            }
            val dir = contactDir(context, phone).apply { mkdirs() }
            val target = freeFile(dir, name)
            val copied = context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { input.copyTo(it) }
                true
            } ?: false
            if (!copied) return null
            register(context, phone, contactName, target, notes)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The file could not be added to the vault: ${e.message}")
            null
        }
    }

    /** Saves a scanned page as JPEG; the filter's name goes into the notes with [notes]. */
    fun addBitmapToVault(
        context: Context,
        phone: String,
        contactName: String,
        bitmap: Bitmap,
        title: String,
        filterName: String,
        notes: String
    ): ContactVaultFile? {
        return try {
            val dir = contactDir(context, phone).apply { mkdirs() }
            val target = freeFile(dir, "${title.ifBlank { "Scan_${System.currentTimeMillis()}" }}.jpg")
            target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            val noteText = listOf(notes.trim(), "Filter: $filterName").filter { it.isNotBlank() }.joinToString("\n")
            register(context, phone, contactName, target, noteText)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The scan could not be saved to the vault: ${e.message}")
            null
        }
    }

    /** Saves a typed note as a text file named after [title]. */
    fun addTextNoteToVault(
        context: Context,
        contactPhone: String,
        contactName: String,
        title: String,
        content: String
    ): ContactVaultFile {
        val dir = contactDir(context, contactPhone).apply { mkdirs() }
        val target = freeFile(dir, "${title.ifBlank { "Note_${System.currentTimeMillis()}" }}.txt")
        target.writeText(content)
        return register(context, contactPhone, contactName, target, "")
    }

    /** Replaces the notes of one file; false when the file is not in the contact's list. */
    fun updateFileNotes(context: Context, phone: String, fileId: String, notes: String): Boolean {
        val dir = contactDir(context, phone)
        synchronized(this) {
            val files = readVaultMetadata(dir)
            val index = files.indexOfFirst { it.fileId == fileId }
            if (index < 0) return false
            files[index] = files[index].copy(notes = notes)
            writeVaultMetadata(dir, files)
        }
        return true
    }

    /**
     * Removes one file and its list entry. A file with a cloud copy also has that copy purged
     * at the master, in the background.
     */
    fun deleteFileFromVault(context: Context, phone: String, fileId: String): Boolean {
        val dir = contactDir(context, phone)
        val removed = synchronized(this) {
            val files = readVaultMetadata(dir)
            val target = files.firstOrNull { it.fileId == fileId } ?: return false
            files.remove(target)
            writeVaultMetadata(dir, files)
            target
        }
        File(removed.localPath).delete()
        if (removed.cloudUrl.isNotBlank()) {
            val appContext = context.applicationContext
            scope.launch { deleteFileFromVault(removed, appContext) }
        }
        return true
    }

    /*
     * Sends a JSON POST on the IO dispatcher that names the vault file, the contact and the account,
     * after attaching vault session auth. The function returns nothing and reports its outcome only
     * through logs. If auth cannot be applied, the connection is dropped before any body is written.
     * Every exception is caught, so callers never see the call fail.
     */
    /**
     * Asks the cloud API to purge the cloud copy of a vault file through
     * `action=vault_delete_cloud_file`.
     */
    internal suspend fun deleteFileFromVault(file: ContactVaultFile, context: Context) {
        withContext(Dispatchers.IO) {
            try {
                val endpoint = URL("${AppConfig.cloudApiUrl}?action=vault_delete_cloud_file")
                val connection = endpoint.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // An unreachable or stalled server raises a timeout exception, and the catch block
                // below logs it.
                connection.connectTimeout = 8000
                connection.readTimeout = 12000
                // This must be set before outputStream is requested, or the request cannot carry a
                // body.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")

                // When applyVaultSessionAuth returns false, nothing is written and the block exits
                // without sending a request.
                if (!ContactDocumentVaultManager.applyVaultSessionAuth(connection)) {
                    SafeLog.w("ContactDocVault", "The cloud copy of the file was not deleted: there is no signed-in account")
                    connection.disconnect()
                    return@withContext
                }

                // If there is no current user, uid is sent as an empty string rather than being left
                // out.
                val user = SessionAuthManager.currentUser.value
                val payload = JSONObject()
                    .put("fileId", file.fileId)
                    .put("fileName", file.fileName)
                    .put("phone", file.phone)
                    .put("userPhone", ContactDocumentVaultManager.getAccountMobileNumber(context))
                    .put("accountNamespace", ContactDocumentVaultManager.getDriveAccountNamespace(context))
                    .put("cloudUrl", file.cloudUrl)
                    .put("uid", user?.uid ?: "")

                OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
                    writer.write(payload.toString())
                    writer.flush()
                }
                // Reading responseCode completes the request and waits for the reply. The status is
                // only logged, never compared against success codes.
                val code = connection.responseCode
                SafeLog.i("ContactDocVault", "Cloud file purge response for ${file.fileName}: $code")
                connection.disconnect()
            } catch (e: Exception) {
                // Cloud deletion failures are only logged.
                SafeLog.w("ContactDocVault", "Background cloud deletion warning: ${e.message}")
            }
        }
    }

    /**
     * Sends one file to the cloud drive through `action=vault_upload_cloud_file` and keeps the
     * address the master gives it as the file's [ContactVaultFile.cloudUrl]. Only a file the
     * master took is metered, as one CLOUD_DRIVE_SYNC action. Null when nothing was sent: no
     * signed-in account, the file is gone from the phone, or the master refused it.
     */
    internal suspend fun copyFileToCloud(file: ContactVaultFile, context: Context): String? = withContext(Dispatchers.IO) {
        try {
            val source = File(file.localPath)
            if (!source.isFile) return@withContext null
            val connection = URL("${AppConfig.cloudApiUrl}?action=vault_upload_cloud_file").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 8000
            connection.readTimeout = 30000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            if (!applyVaultSessionAuth(connection)) {
                SafeLog.w(TAG, "The file was not copied to the cloud: there is no signed-in account")
                connection.disconnect()
                return@withContext null
            }
            val payload = JSONObject()
                .put("fileId", file.fileId)
                .put("fileName", file.fileName)
                .put("mimeType", file.mimeType)
                .put("phone", file.phone)
                .put("contactName", file.contactName)
                .put("userPhone", getAccountMobileNumber(context))
                .put("accountNamespace", getDriveAccountNamespace(context))
                .put("content", android.util.Base64.encodeToString(source.readBytes(), android.util.Base64.NO_WRAP))
            OutputStreamWriter(connection.outputStream, "UTF-8").use { it.write(payload.toString()) }
            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            connection.disconnect()
            val reply = runCatching { JSONObject(body) }.getOrNull()
            val url = reply?.takeIf { code in 200..299 && it.optBoolean("success", false) }
                ?.optString("cloudUrl")?.takeIf { it.isNotBlank() }
            if (url == null) {
                SafeLog.w(TAG, "The cloud refused the copy of a file (code $code)")
                return@withContext null
            }
            FeatureUsageTracker.chargeAction(context, FeatureUsageTracker.TAG_CLOUD_DRIVE_SYNC, 1, "Cloud copy of ${file.fileName}")
            val dir = contactDir(context, file.phone)
            synchronized(this@ContactDocumentVaultManager) {
                val files = readVaultMetadata(dir)
                val index = files.indexOfFirst { it.fileId == file.fileId }
                if (index >= 0) {
                    files[index] = files[index].copy(cloudUrl = url)
                    writeVaultMetadata(dir, files)
                }
            }
            url
        } catch (e: Exception) {
            SafeLog.w(TAG, "A file could not be copied to the cloud: ${e.message}")
            null
        }
    }

    /** Hands the file to another app through FileOpenerHelper; false when none could take it. */
    fun openVaultFile(context: Context, file: ContactVaultFile): Boolean =
        FileOpenerHelper.openFile(context, File(file.localPath))

    fun getFilesForContact(context: Context, phone: String): List<ContactVaultFile> =
        readVaultMetadata(contactDir(context, phone))

    fun getAllVaultFilesAcrossContacts(context: Context): List<ContactVaultFile> {
        val dirs = vaultRoot(context).listFiles { f -> f.isDirectory } ?: return emptyList()
        return dirs.flatMap { readVaultMetadata(it) }.sortedWith(allVaultFilesNewestFirst)
    }

    fun getTotalVaultStorageBytes(context: Context): Long =
        vaultRoot(context).walkTopDown().filter { it.isFile && it.name != METADATA_FILE }.sumOf { it.length() }

    fun findFileById(context: Context, fileId: String): ContactVaultFile? =
        getAllVaultFilesAcrossContacts(context).firstOrNull { it.fileId == fileId }

    /** The signed-in account's number, as the master keys drive files by it. */
    fun getAccountMobileNumber(context: Context): String =
        ComputeBillingManager.getResolvedUserIdentity(context).first

    /** A stable, non-reversible name of the signed-in account for the master's drive folders. */
    fun getDriveAccountNamespace(context: Context): String {
        val (phone, email) = ComputeBillingManager.getResolvedUserIdentity(context)
        val owner = phone.ifBlank { email }.trim().lowercase(Locale.ROOT)
        if (owner.isBlank()) return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray())
        return "acct_" + digest.joinToString("") { "%02x".format(it) }.take(16)
    }

    /** Puts the session token on [connection]; false when nobody is signed in. */
    fun applyVaultSessionAuth(connection: HttpURLConnection): Boolean {
        val token = SessionAuthManager.currentUser.value?.authToken?.trim().orEmpty()
        if (token.isBlank()) return false
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("X-App-Token", token)
        return true
    }

    /** Cloud copies of drive files are a paid add-on that the user switches on. */
    fun isCloudSyncAddOnActive(context: Context): Boolean =
        ComputeBillingManager.isPremiumFeatureAllowed(context) &&
            FeatureUsageTracker.isModuleActiveOrConsented(context, FeatureUsageTracker.TAG_CLOUD_DRIVE_SYNC)
}
