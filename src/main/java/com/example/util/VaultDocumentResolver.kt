/*
 * Turns a shared-document request into a file on the phone that can be opened, or into a message
 * saying why it can't be. resolve tries three sources in order and stops at the first that gives a
 * file: a copy already recorded by ContactDocumentVaultManager, a direct download using the link's
 * token, and a download address that the cloud grants to the signed-in session. Both network
 * routes end in bringDown, which streams into a ".part" file in a cache subfolder and renames it
 * into place. askTheCloud only supplies that address and an optional MIME type. The private
 * helpers reduce ids and names to characters usable as file names in that folder, and
 * browserFallbackUrl separately builds a page address for a browser.
 */
package com.example.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object VaultDocumentResolver {
    private const val TAG = "VaultDocumentResolver"
    /**
     * Size of each chunk that bringDown reads from the response and writes to disk.
     */
    private const val BUFFER_SIZE = 16 * 1024
    /**
     * Both timeouts are used by askTheCloud and by bringDown. Each one bounds a single wait, not
     * the whole transfer, so a slow but steady download can take longer.
     */
    private const val CONNECT_TIMEOUT_MS = 30_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val CACHE_DIR_NAME = "whocaller_vault"
    /**
     * Only the first 40 cleaned characters of an id go into cached file names.
     */
    private const val MAX_ID_LENGTH = 40
    private const val MAX_NAME_LENGTH = 120
    private const val DOWNLOAD_ENDPOINT = "https://files.example/file.php"
    private const val SHARE_ENDPOINT = "https://files.example/f/"

    /**
     * Built only from a cloud reply that was both successful and authorized. fileName and mimeType
     * may be empty strings.
     */
    internal data class AuthorizedDownload(
        val downloadUrl: String,
        val fileName: String,
        val mimeType: String
    )

    /**
     * Returned by bringDown. file is always the renamed final file, never the ".part" file.
     */
    internal data class DownloadedDocument(
        val file: File,
        val displayName: String,
        val mimeType: String
    )

    /**
     * Prepares the document behind an incoming link, doing the slow work
     * (network, file IO) off the main thread.
     */
    suspend fun resolve(context: Context, request: VaultDocumentRequest): VaultDocumentOutcome =
        withContext(Dispatchers.IO) {
            try {
                // The trimmed id is the one used for the local lookup, the request URLs and the
                // cache name.
                val fileId = request.fileId.trim()
                if (fileId.isBlank()) {
                    return@withContext VaultDocumentOutcome.Unavailable(
                        "This link doesn't say which document it is. Ask the person who shared it to send a new one."
                    )
                }

                // 1. Already on the phone? Open it directly.
                ContactDocumentVaultManager.findFileById(context, fileId)?.let { local ->
                    val source = File(local.localPath)
                    // A recorded entry whose file has vanished falls through to the network routes
                    // instead of failing.
                    if (source.exists() && source.isFile) {
                        // The generic octet-stream type counts as unknown, so the type is guessed
                        // from the file name instead.
                        val mime = local.mimeType.takeIf { it.isNotBlank() && it != "application/octet-stream" }
                            ?: FileOpenerHelper.getMimeType(local.fileName)
                        val name = local.fileName.ifBlank { source.name }
                        return@withContext VaultDocumentOutcome.Ready(source, name, mime)
                    }
                }

                // A null token and a whitespace-only token both become empty, which skips step 2.
                val token = request.token?.trim().orEmpty()

                // 2. The link carries a token that may open the file.
                if (token.isNotBlank()) {
                    // Uri.encode percent-encodes reserved characters. For example, id "a b" and
                    // token "x&y" give ?id=a%20b&token=x%26y&download=1, so neither value can
                    // break the query.
                    val url = DOWNLOAD_ENDPOINT +
                        "?id=" + Uri.encode(fileId) +
                        "&token=" + Uri.encode(token) + "&download=1"
                    // A null result is not final: control continues to the cloud route.
                    bringDown(context, url, fileId, serverMimeType = null)?.let { doc ->
                        return@withContext VaultDocumentOutcome.Ready(doc.file, doc.displayName, doc.mimeType)
                    }
                }

                // 3. Ask the signed-in account for a download address.
                val sessionToken = AppConfig.currentCloudSessionToken()
                // With no session token the cloud is never asked, and the method goes straight to
                // Unavailable.
                if (sessionToken.isNotBlank()) {
                    val authorized = askTheCloud(sessionToken, fileId)
                    // A refusal from the cloud also falls through to the Unavailable message
                    // below.
                    if (authorized != null) {
                        bringDown(context, authorized.downloadUrl, fileId, authorized.mimeType)?.let { doc ->
                            return@withContext VaultDocumentOutcome.Ready(doc.file, doc.displayName, doc.mimeType)
                        }
                    }
                }

                // 4. Nothing fetched it.
                VaultDocumentOutcome.Unavailable(
                    "This document isn't on your phone yet, and the link that brought it here can't open it."
                )
            } catch (e: Exception) {
                // askTheCloud and bringDown catch their own errors. This catch therefore handles
                // throws from elsewhere, such as the local lookup or reading the session token,
                // and turns them into a retry message.
                SafeLog.w(TAG, "A shared document could not be prepared", e)
                VaultDocumentOutcome.Unavailable(
                    "We couldn't bring this document down just now. Check your connection and try again."
                )
            }
        }

    /**
     * Where the document's own page is, for opening it in a browser when the
     * phone cannot show it inline. A trusted https source address is used as
     * it is; otherwise the address is built from the file id and token.
     */
    fun browserFallbackUrl(request: VaultDocumentRequest): String? {
        // The source address is returned unchanged only when it uses https and AppConfig accepts
        // it.
        val original = request.sourceUri.trim()
        if (original.startsWith("https://", ignoreCase = true) && AppConfig.isTrustedAppUrl(original)) {
            return original
        }
        val token = request.token?.trim().orEmpty()
        // With no token, null is returned even if the file id is present.
        if (token.isBlank()) {
            return null
        }
        val fileId = request.fileId.trim()
        if (fileId.isBlank()) {
            return null
        }
        // For example, id "abc" with token "t1" gives the share endpoint followed by abc?token=t1.
        val builder = StringBuilder(SHARE_ENDPOINT)
            .append(Uri.encode(fileId))
            .append("?token=")
            .append(Uri.encode(token))
        return builder.toString()
    }

    /**
     * Asks the account, with its own session, whether this document may be
     * opened. The cloud decides; an absent or malformed answer means no.
     */
    internal fun askTheCloud(sessionToken: String, fileId: String): AuthorizedDownload? {
        var connection: HttpURLConnection? = null
        return try {
            val target = AppConfig.cloudApiUrl +
                "?action=authorize_download_vault_file&fileId=" + Uri.encode(fileId)
            // The https check runs on the full address after joining, because the base comes from
            // AppConfig.
            if (!target.startsWith("https://", ignoreCase = true)) {
                SafeLog.w(TAG, "The account was not asked about a document because the address was not secure")
                null
            } else {
                connection = (URL(target).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    requestMethod = "GET"
                    setRequestProperty("Accept", "application/json")
                    // The session token is sent twice, once as a bearer credential and once in a
                    // custom header.
                    setRequestProperty("Authorization", "Bearer $sessionToken")
                    setRequestProperty("X-App-Token", sessionToken)
                }
                val code = connection.responseCode
                // A status outside 200 to 299 returns null without reading the body.
                if (code !in 200..299) {
                    SafeLog.w(TAG, "The account was not allowed to open that document (code $code)")
                    null
                } else {
                    // The whole body is read as UTF-8. A body that isn't JSON makes JSONObject
                    // throw, and the catch below turns that into null.
                    val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val json = JSONObject(body)
                    // Both flags must be true, and a missing flag counts as false. For example,
                    // {"success":true,"authorized":false} yields null.
                    if (json.optBoolean("success", false) && json.optBoolean("authorized", false)) {
                        val url = json.optString("downloadUrl", "").trim()
                        // An authorized reply without a download address still yields null, and
                        // nothing is logged.
                        if (url.isBlank()) {
                            null
                        } else {
                            AuthorizedDownload(
                                downloadUrl = url,
                                fileName = json.optString("fileName", "").trim(),
                                mimeType = json.optString("mimeType", "").trim()
                            )
                        }
                    } else {
                        SafeLog.w(TAG, "The account does not have that document")
                        null
                    }
                }
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "A document could not be checked with the account", e)
            null
        } finally {
            // Runs on every path, including the https refusal where connection is still null.
            // runCatching keeps a disconnect error from replacing the result.
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Fetches [url] into the app's cache folder, writing to a ".part" file
     * first and moving it into place once the download is complete.
     */
    internal fun bringDown(
        context: Context,
        url: String,
        fileId: String,
        serverMimeType: String?
    ): DownloadedDocument? {
        var connection: HttpURLConnection? = null
        var partial: File? = null
        return try {
            // The check runs on the address as given. The connection then opens whatever
            // AppConfig.ownHostUrl returns for that address.
            if (!isSafeToFetch(url)) {
                SafeLog.w(TAG, "A document was not fetched because the address was not allowed")
                null
            } else {
                connection = (URL(AppConfig.ownHostUrl(url)).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                    setRequestProperty("Accept", "*/*")
                    setRequestProperty("User-Agent", "WhoCallerApp")
                }
                val code = connection.responseCode
                if (code !in 200..299) {
                    SafeLog.w(TAG, "A document download was refused by the server (code $code)")
                    null
                } else {
                    // A redirect must not carry the download away from https.
                    if (!connection.url.protocol.equals("https", ignoreCase = true)) {
                        SafeLog.w(TAG, "A document download was refused because it left a secure address")
                        null
                    } else {
                        // Parameters after the semicolon are dropped. For example,
                        // "application/pdf; charset=binary" becomes "application/pdf".
                        val headerMime = connection.contentType?.substringBefore(';')?.trim().orEmpty()
                        // The cloud's type wins, then the header's, then a guess from the display
                        // name. Octet-stream at either level counts as unknown.
                        val mimeType = serverMimeType?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
                            ?: headerMime.takeIf { it.isNotBlank() && it != "application/octet-stream" }
                        // The name comes from Content-Disposition and is cleaned. It falls back to
                        // an id-based name, and an extension is added only when the name has no
                        // dot.
                        val rawName = fileNameFromDisposition(connection.getHeaderField("Content-Disposition"))
                        val displayName = withExtension(
                            name = safeFileName(rawName, fallbackName(fileId)),
                            mimeType = mimeType
                        )
                        val mime = mimeType ?: FileOpenerHelper.getMimeType(displayName)

                        val directory = cacheFolder(context)
                        // The folder sits under the app cache directory and is created on first
                        // use.
                        if (!directory.exists() && !directory.mkdirs()) {
                            SafeLog.w(TAG, "The folder for a shared document could not be made")
                            null
                        } else {
                            // For example, id "ab/12" and name "report.pdf" give
                            // "ab_12_report.pdf", which is written first as
                            // "ab_12_report.pdf.part".
                            val target = File(directory, safeIdPart(fileId) + "_" + displayName)
                            val partFile = File(directory, target.name + ".part")
                            // Recorded before any bytes are written, so the finally block can
                            // remove a half-written file if the copy throws.
                            partial = partFile
                            connection.inputStream.use { input ->
                                partFile.outputStream().use { output ->
                                    val buffer = ByteArray(BUFFER_SIZE)
                                    while (true) {
                                        val read = input.read(buffer)
                                        if (read == -1) break
                                        output.write(buffer, 0, read)
                                    }
                                    output.flush()
                                }
                            }
                            // An earlier copy with the same id and name is replaced. If the delete
                            // fails, the rename below decides the outcome.
                            if (target.exists() && !target.delete()) {
                                SafeLog.w(TAG, "An earlier copy of a shared document could not be replaced")
                            }
                            if (!partFile.renameTo(target)) {
                                // Deleted here on failure, so the finally block finds nothing left
                                // to remove.
                                partFile.delete()
                                SafeLog.w(TAG, "A shared document could not be put away")
                                null
                            } else {
                                DownloadedDocument(target, displayName, mime)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "A shared document could not be downloaded", e)
            null
        } finally {
            // After a successful rename the part file no longer exists, so this deletes only
            // leftovers from failed or interrupted copies.
            partial?.takeIf { it.exists() }?.delete()
            runCatching { connection?.disconnect() }
        }
    }

    // Only https addresses are fetched; the download endpoint must also name a file id.
    private fun isSafeToFetch(url: String): Boolean {
        // The prefix is checked before parsing, so plain http and relative strings are rejected
        // early.
        if (!url.startsWith("https://", ignoreCase = true)) return false
        val parsed = try {
            Uri.parse(url)
        } catch (_: Exception) {
            return false
        }
        val path = parsed.path
        // Only paths containing file.php must carry a non-blank id. Any other https path passes.
        if (path != null && path.contains("file.php", ignoreCase = true)) {
            val value = parsed.getQueryParameter("id")
            if (value.isNullOrBlank()) return false
        }
        return true
    }

    private fun cacheFolder(context: Context): File {
        return File(context.cacheDir, CACHE_DIR_NAME)
    }

    /**
     * For example, "../a:b.pdf" becomes ".._a_b.pdf", then "__a_b.pdf". A name left blank after
     * cleanup becomes the fallback, and cutting at 120 characters can drop the extension.
     */
    private fun safeFileName(raw: String?, fallback: String): String {
        return raw.orEmpty()
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .replace(Regex("\\p{Cntrl}"), "_")
            .replace("..", "_")
            .trim(' ', '.')
            .take(MAX_NAME_LENGTH)
            .ifBlank { fallback }
    }

    /**
     * Keeps only letters, digits, underscore and hyphen, then trims underscores. For example, "
     * x.y/z " becomes "x_y_z", and an id with nothing left becomes "document".
     */
    private fun safeIdPart(fileId: String): String {
        val cleaned = fileId
            .trim()
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
            .replace("..", "_")
            .trim('_')
            .take(MAX_ID_LENGTH)
        return cleaned.ifBlank { "document" }
    }

    private fun fallbackName(fileId: String): String {
        // Yields the same string as safeIdPart for every input, because a "document" result is
        // replaced by "document".
        return safeIdPart(fileId).takeIf { it != "document" } ?: "document"
    }

    private fun withExtension(name: String, mimeType: String?): String {
        // Any dot counts as an extension, so "scan" with image/png becomes "scan.jpg", while
        // "v1.2" is left as it is.
        if (name.contains('.')) return name
        val extension = when {
            mimeType == "application/pdf" -> "pdf"
            mimeType?.startsWith("image/") == true -> "jpg"
            mimeType?.startsWith("video/") == true -> ""
            mimeType?.startsWith("audio/") == true -> ""
            mimeType?.startsWith("text/") == true -> "txt"
            else -> "bin"
        }
        return "$name.$extension"
    }

    private fun fileNameFromDisposition(header: String?): String? {
        if (header.isNullOrBlank()) return null

        // The UTF-8 filename* form is tried first and percent-decoded. For example,
        // filename*=UTF-8''my%20file.pdf gives "my file.pdf".
        val extended = Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE)
            .find(header)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
        if (!extended.isNullOrBlank()) {
            val decoded = try {
                Uri.decode(extended)
            } catch (_: Exception) {
                null
            }
            // If decoding fails or gives a blank result, the plain filename parameter is tried
            // instead.
            if (!decoded.isNullOrBlank()) {
                return decoded
            }
        }

        // The quotes are optional, and the value stops at the first quote or semicolon. For
        // example, attachment; filename="a.pdf" gives "a.pdf", and a header with no usable name
        // gives null.
        return Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
            .find(header)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }
}
