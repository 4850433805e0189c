package com.example.util

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.example.ui.components.TronConsoleNotifier
import java.io.File
import java.util.Locale

/**
 * Helper to open or share files on the device through other apps.
 * Resolves MIME types from the file extension and builds FileProvider Uris.
 * Prompts the user to choose an app unless forceConsentChooser is set to false.
 */
object FileOpenerHelper {

    private const val TAG = "FileOpenerHelper"

    /**
     * Map-based MIME type resolver, falling back to Android's MimeTypeMap and then to defaultFallback.
     */
    fun getMimeType(fileName: String, defaultFallback: String = "*/*"): String {
        // Only the text after the last dot counts, and a name with no dot yields an empty
        // extension. For example, "Backup.TAR.GZ" gives "gz" and so "application/gzip".
        // Lowercasing with Locale.ROOT makes the match the same whatever the device language is.
        val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT).trim()
        // Names with no dot, or ending in a dot or whitespace, return the caller's fallback
        // without checking any table.
        if (extension.isBlank()) return defaultFallback

        return when (extension) {
            // Documents & E-books
            "pdf" -> "application/pdf"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "txt" -> "text/plain"
            "csv" -> "text/csv"
            "rtf" -> "application/rtf"

            // Archives & Executables
            "zip" -> "application/zip"
            "rar" -> "application/x-rar-compressed"
            "7z" -> "application/x-7z-compressed"
            "tar" -> "application/x-tar"
            "gz" -> "application/gzip"
            "apk" -> "application/vnd.android.package-archive"

            // Image Types
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "bmp" -> "image/bmp"
            "heic" -> "image/heic"
            "heif" -> "image/heif"
            "svg" -> "image/svg+xml"
            "tiff", "tif" -> "image/tiff"
            "ico" -> "image/x-icon"

            // Video Types
            "mp4" -> "video/mp4"
            "avi" -> "video/x-msvideo"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            "mov" -> "video/quicktime"
            "wmv" -> "video/x-ms-wmv"
            "flv" -> "video/x-flv"
            "3gp" -> "video/3gpp"
            "3gpp" -> "video/3gpp"
            "m4v" -> "video/x-m4v"
            "ts" -> "video/mp2t"

            // Audio Types
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "oga" -> "audio/ogg"
            "m4a" -> "audio/mp4"
            "aac" -> "audio/aac"
            "flac" -> "audio/flac"
            "amr" -> "audio/amr"
            "3ga" -> "audio/3gpp"
            "mid", "midi" -> "audio/midi"
            "opus" -> "audio/opus"

            // System Logs / Data
            "log" -> "text/plain"
            "json" -> "application/json"
            "xml" -> "text/xml"
            "html", "htm" -> "text/html"

            else -> {
                // Try standard Android MimeTypeMap as a backup
                val standardMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                // MimeTypeMap returns null for extensions it does not know, so both null and blank
                // results drop to defaultFallback.
                if (!standardMime.isNullOrBlank()) standardMime else defaultFallback
            }
        }
    }

    /**
     * Get a descriptive title for the opening chooser based on file type.
     */
    fun getConsentChooserTitle(fileName: String): String {
        val mime = getMimeType(fileName)
        // Branch order matters: the prefix checks run before the substring test. The substring
        // test catches Office Open XML types because "officedocument" contains "document", so
        // "deck.pptx" gets "Open Document with". By contrast, "deck.ppt"
        // (application/vnd.ms-powerpoint) falls through to the quoted file name.
        return when {
            mime.startsWith("image/") -> "Open Photo with"
            mime == "application/pdf" -> "Open PDF with"
            mime.startsWith("video/") -> "Play Video with"
            mime.startsWith("audio/") -> "Play Audio with"
            mime.startsWith("text/") -> "Open Document with"
            mime.contains("document") || mime.contains("msword") || mime.contains("sheet") -> "Open Document with"
            else -> "Open \"${fileName}\" with"
        }
    }

    /**
     * Gets a shareable Uri via the app package's FileProvider, falling back to Uri.fromFile.
     */
    fun getUriForFile(context: Context, file: File): Uri {
        return try {
            // The authority is the package name plus ".fileprovider", so it must match a provider
            // declared for this package. FileProvider throws when the authority is unknown or the
            // file lies outside its configured paths.
            val authority = "${context.packageName}.fileprovider"
            FileProvider.getUriForFile(
                context,
                authority,
                file
            )
        } catch (e: Exception) {
            // On any such failure a plain file-scheme Uri is returned instead, so callers never
            // receive an exception from this method.
            SafeLog.w(TAG, "FileProvider direct lookup failed, fallback to Uri.fromFile: ${e.message}")
            Uri.fromFile(file)
        }
    }

    /**
     * Opens a file on the device through another app.
     *
     * @param forceConsentChooser If true, explicitly opens Android's choose-app sheet,
     * overriding default-app bindings.
     */
    fun openFile(
        context: Context,
        file: File,
        forceConsentChooser: Boolean = true,
        customChooserTitle: String? = null
    ): Boolean {
        // Checked before any Uri is built, so a missing file gives a notice and false without any
        // launch attempt.
        if (!file.exists()) {
            TronConsoleNotifier.notify(context, "⚠️ File does not exist on device")
            return false
        }

        val uri = getUriForFile(context, file)
        // True here only means some launch attempt started without throwing, not that the target
        // app actually read the file.
        return openUri(
            context = context,
            uri = uri,
            fileName = file.name,
            mimeType = getMimeType(file.name),
            forceConsentChooser = forceConsentChooser,
            customChooserTitle = customChooserTitle
        )
    }

    /**
     * Opens a file Uri, retrying with broader MIME types if no app handles the specific one.
     */
    fun openUri(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String = getMimeType(fileName),
        forceConsentChooser: Boolean = true,
        customChooserTitle: String? = null
    ): Boolean {
        val title = customChooserTitle ?: getConsentChooserTitle(fileName)
        
        // Step 1: Attempt standard ACTION_VIEW with specific or primary mimetype
        if (launchIntentWithMime(
                context = context,
                uri = uri,
                fileName = fileName,
                mimeType = mimeType,
                forceConsentChooser = forceConsentChooser,
                chooserTitle = title
            )) {
            return true
        }

        // Step 2: Attempt general wildcards if specific mimetype query failed
        val broaderMime = when {
            mimeType.startsWith("image/") -> "image/*"
            mimeType.startsWith("video/") -> "video/*"
            mimeType.startsWith("audio/") -> "audio/*"
            mimeType.startsWith("text/") -> "text/*"
            else -> null
        }

        if (broaderMime != null && broaderMime != mimeType) {
            if (launchIntentWithMime(
                    context = context,
                    uri = uri,
                    fileName = fileName,
                    mimeType = broaderMime,
                    forceConsentChooser = forceConsentChooser,
                    chooserTitle = title
                )) {
                return true
            }
        }

        // Step 3: Universal opening fallback (catch-all / generic wildcard)
        if (mimeType != "*/*") {
            if (launchIntentWithMime(
                    context = context,
                    uri = uri,
                    fileName = fileName,
                    mimeType = "*/*",
                    forceConsentChooser = true,
                    chooserTitle = "Open file with"
                )) {
                return true
            }
        }

        // Completely unresolved query.
        TronConsoleNotifier.notify(context, "No compatible app found to open \"${fileName}\"")
        return false
    }

    /**
     * Builds one ACTION_VIEW intent for the given type and starts it, either directly or through a
     * chooser. It returns true when startActivity returned normally, and false when an exception
     * was caught and logged; that false is what moves openUri on to its next attempt.
     */
    private fun launchIntentWithMime(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String,
        forceConsentChooser: Boolean,
        chooserTitle: String
    ): Boolean {
        return try {
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // The ClipData set below carries the same Uri, so these grant flags also apply
                // through the ClipData path.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // NEW_TASK allows the start from a non-Activity context such as an application
                // context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                clipData = ClipData.newRawUri(fileName, uri)
            }

            if (forceConsentChooser) {
                // The chooser is the intent the system starts, so it carries its own read grant
                // and ClipData for the permission to reach the app the user picks. It holds only
                // the read grant, not the write one.
                val chooser = Intent.createChooser(viewIntent, chooserTitle).apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    clipData = ClipData.newRawUri(fileName, uri)
                }
                context.startActivity(chooser)
            } else {
                // Without a forced chooser, the default handler is tried first. If that start
                // throws, the same intent is retried through a chooser, and an exception from that
                // second start falls to the outer catch.
                try {
                    context.startActivity(viewIntent)
                } catch (e: Exception) {
                    // Fallback to custom chooser if direct opening fails
                    val chooser = Intent.createChooser(viewIntent, chooserTitle).apply {
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        clipData = ClipData.newRawUri(fileName, uri)
                    }
                    context.startActivity(chooser)
                }
            }
            true
        } catch (e: Exception) {
            // Only logged here; the user-facing message comes from openUri once every attempt has
            // failed.
            SafeLog.e(TAG, "Failed to launch intent for $fileName with MIME $mimeType: ${e.message}")
            false
        }
    }

    /**
     * Share a file with other apps through the system share sheet.
     */
    fun shareFile(
        context: Context,
        file: File,
        shareTitle: String = "Share file via"
    ): Boolean {
        if (!file.exists()) {
            TronConsoleNotifier.notify(context, "⚠️ File not found")
            return false
        }

        return try {
            val uri = getUriForFile(context, file)
            val mimeType = getMimeType(file.name)

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newRawUri(file.name, uri)
            }

            // A share chooser is always shown. Unlike launchIntentWithMime, a failure here is
            // shown to the user, including the exception message, as well as logged.
            val chooser = Intent.createChooser(shareIntent, shareTitle).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                clipData = ClipData.newRawUri(file.name, uri)
            }
            context.startActivity(chooser)
            true
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to share file: ${e.message}")
            TronConsoleNotifier.notify(context, "Unable to share file: ${e.message}")
            false
        }
    }
}
