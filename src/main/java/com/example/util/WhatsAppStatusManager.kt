/*
 * Finds, saves, shares and previews the status images and videos that a messaging app keeps in
 * hidden .Statuses folders, either for its regular variant or for its business variant, chosen by
 * isBusiness. It reaches the files in two ways. One is a storage-access-framework tree URI that
 * the user granted, which saveTreeUri stores in private preferences and getSavedTreeUri reads
 * back. The other is a direct scan of fixed paths under external storage. getStatuses merges both
 * sources into StatusMedia records, removing duplicates by lower-cased name plus size, and those
 * records feed the gallery save, share, view and video-thumbnail code. A tree grant should be
 * saved before hasFolderPermission or getStatuses are relied on under scoped storage.
 */
package com.example.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Size
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WhatsAppStatusManager {
    private const val TAG = "WhatsAppStatusManager"
    /**
     * One preferences file holds a separate tree URI per variant, so granting one folder never
     * overwrites the other variant's grant.
     */
    private const val PREFS_NAME = "whatsapp_status_saver_prefs"
    private const val KEY_WA_TREE_URI = "whatsapp_tree_uri"
    private const val KEY_WAB_TREE_URI = "whatsapp_business_tree_uri"

    /**
     * Going through applicationContext means every caller, activity or service, reads and writes
     * the same preferences file.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The checks run in order and the first one that succeeds wins: readable media found by the
     * direct scan, then a saved tree of the right variant that can still be read, then the
     * API-level fallback at the end.
     */
    fun hasFolderPermission(context: Context, isBusiness: Boolean): Boolean {
        // 1. Primary mechanism: check if we can read the direct file path directly
        val directFiles = getStatusesDirectFiles(context, isBusiness)
        // A direct folder that exists but holds no media does not pass here, because the check
        // looks at scan results rather than at folder access.
        if (directFiles.isNotEmpty()) {
            return true
        }

        // 2. Alternative mechanism: check that the saved SAF tree URI matches the app type and is readable
        val treeUriStr = getSavedTreeUri(context, isBusiness)
        if (!treeUriStr.isNullOrBlank()) {
            try {
                val uri = Uri.parse(treeUriStr)
                // The variant is judged only by substrings of the lower-cased URI text, with the
                // space in the folder name matched whether it appears as %20, as + or as a literal
                // space.
                val uriString = treeUriStr.lowercase()
                val isUriDesignedForBusiness = uriString.contains("w4b") || 
                                              uriString.contains("whatsapp%20business") || 
                                              uriString.contains("whatsapp+business") || 
                                              uriString.contains("whatsapp business")
                
                // A tree saved for the wrong variant returns false at once, so the SDK fallback at
                // the end is never reached for it, even on older releases.
                if (isBusiness) {
                    if (!isUriDesignedForBusiness) return false
                } else {
                    if (isUriDesignedForBusiness) return false
                }

                // canRead turns false once the persisted grant is gone, so a stale saved string
                // alone does not count as access.
                val tree = DocumentFile.fromTreeUri(context, uri)
                if (tree != null && tree.canRead()) {
                    return true
                }
            } catch (e: Exception) {
                // Parse or provider failures are only logged, and the method then falls through to
                // the API-level fallback.
                SafeLog.w(TAG, "Failed validating tree URI: ${e.message}")
            }
        }

        // With scoped storage (API >= 30) a SAF grant is required; below that the direct path is assumed usable
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
    }

    /**
     * Returns the string exactly as saveTreeUri stored it, or null if no tree has been saved for
     * that variant.
     */
    fun getSavedTreeUri(context: Context, isBusiness: Boolean): String? {
        val key = if (isBusiness) KEY_WAB_TREE_URI else KEY_WA_TREE_URI
        return getPrefs(context).getString(key, null)
    }

    fun saveTreeUri(context: Context, isBusiness: Boolean, uri: Uri) {
        val key = if (isBusiness) KEY_WAB_TREE_URI else KEY_WA_TREE_URI
        // The URI is stored before the grant is requested, so it stays saved even if
        // takePersistableUriPermission throws, for example with a SecurityException when no
        // persistable grant was offered. Later canRead checks then decide whether the tree is
        // still usable.
        getPrefs(context).edit().putString(key, uri.toString()).apply()
        try {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: Exception) {
            SafeLog.w(TAG, "takePersistableUriPermission warning: ${e.message}")
        }
    }

    /**
     * Builds a document URI in the external-storage provider's primary volume that points straight
     * at the variant's .Statuses folder, so it can be used as a starting location for the folder
     * picker. Below API 26 it returns null.
     */
    fun getInitialFolderUri(isBusiness: Boolean): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        return try {
            val path = if (isBusiness) {
                "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses"
            } else {
                "Android/media/com.whatsapp/WhatsApp/Media/.Statuses"
            }
            val docPath = "primary:$path"
            // Uri.encode escapes the colon, the slashes and the spaces, so
            // "primary:Android/media/…" becomes a single path segment after /document/ instead of
            // being split into several segments.
            Uri.parse("content://com.android.externalstorage.documents/document/${Uri.encode(docPath)}")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Both sources share the seen set, and the tree is scanned first. So when a directly scanned
     * file has the same lower-cased name and size as a tree entry, the tree entry is the one kept.
     */
    fun getStatuses(context: Context, isBusiness: Boolean): List<StatusMedia> {
        val list = mutableListOf<StatusMedia>()
        val seen = mutableSetOf<String>()

        // 1. Try SAF DocumentFile if we have it saved and correct
        val treeUriStr = getSavedTreeUri(context, isBusiness)
        if (!treeUriStr.isNullOrBlank()) {
            try {
                val uriString = treeUriStr.lowercase()
                val isTreeForBusiness = uriString.contains("w4b") || 
                                       uriString.contains("whatsapp%20business") || 
                                       uriString.contains("whatsapp+business") || 
                                       uriString.contains("whatsapp business")
                val isWhatsAppTree = (uriString.contains("com.whatsapp") || uriString.contains("whatsapp")) && 
                                    !isTreeForBusiness
                
                // Only search if the tree is for the requested type
                val isRequestedMatched = if (isBusiness) isTreeForBusiness else (isWhatsAppTree || !isTreeForBusiness)
                
                if (isRequestedMatched) {
                    val tree = DocumentFile.fromTreeUri(context, Uri.parse(treeUriStr))
                    if (tree != null && tree.isDirectory) {
                        // Only the direct children of the granted tree are listed; subfolders are
                        // not walked.
                        val children = tree.listFiles()
                        for (file in children) {
                            val name = file.name ?: continue
                            // The .nomedia marker file is skipped so that it never shows up as an
                            // entry.
                            if (name.endsWith(".nomedia", ignoreCase = true)) continue
                            
                            val nameLower = name.lowercase()
                            val uriLower = file.uri.toString().lowercase()
                            
                            // Each child's own URI is checked against the same business markers as
                            // the tree, using the same four spellings.
                            val isFileForBusiness = uriLower.contains("w4b") || 
                                                   uriLower.contains("whatsapp%20business") || 
                                                   uriLower.contains("whatsapp+business") || 
                                                   uriLower.contains("whatsapp business")
                            
                            val matchesBelongedApp = if (isBusiness) isFileForBusiness else !isFileForBusiness
                            
                            if (matchesBelongedApp) {
                                // The media type comes only from the file extension. Files with
                                // none of these eight extensions are dropped, and isVideo is true
                                // only for the four video extensions.
                                val isImage = nameLower.endsWith(".jpg") || nameLower.endsWith(".jpeg") || nameLower.endsWith(".png") || nameLower.endsWith(".webp")
                                val isVideo = nameLower.endsWith(".mp4") || nameLower.endsWith(".3gp") || nameLower.endsWith(".mkv") || nameLower.endsWith(".webm")

                                if (isImage || isVideo) {
                                    // For example, a file named "IMG.JPG" of 2048 bytes gives the
                                    // key "img.jpg_2048". A later entry with the same name in
                                    // another case and the same size is then skipped.
                                    val key = "${name.lowercase()}_${file.length()}"
                                    if (seen.add(key)) {
                                        // Tree entries carry no File and use the document URI both
                                        // as their id and as their uri, so saving, sharing and
                                        // thumbnails for them must go through the content
                                        // resolver.
                                        list.add(
                                            StatusMedia(
                                                id = file.uri.toString(),
                                                file = null,
                                                uri = file.uri,
                                                isVideo = isVideo,
                                                fileName = name,
                                                fileSize = file.length(),
                                                lastModified = file.lastModified(),
                                                isBusiness = isBusiness
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Entries added before a failure stay in the list, and the direct scan below still
                // runs.
                SafeLog.e(TAG, "SAF document file scan error: ${e.message}")
            }
        }

        // 2. Perform direct raw file scan
        val rawFiles = getStatusesDirectFiles(context, isBusiness)
        for (s in rawFiles) {
            val key = "${s.fileName.lowercase()}_${s.fileSize}"
            if (seen.add(key)) {
                list.add(s)
            }
        }

        // Sort results by last modified timestamp descending (newest first)
        return list.sortedByDescending { it.lastModified }
    }

    /**
     * Tries three fixed folders per variant, relative to the external storage root. A folder that
     * is missing, is not a directory, or makes listFiles return null (not listable) is skipped.
     */
    private fun getStatusesDirectFiles(context: Context, isBusiness: Boolean): List<StatusMedia> {
        val possibleDirs = mutableListOf<File>()
        val root = Environment.getExternalStorageDirectory()

        if (isBusiness) {
            possibleDirs.add(File(root, "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses"))
            possibleDirs.add(File(root, "WhatsApp Business/Media/.Statuses"))
            possibleDirs.add(File(root, "Android/data/com.whatsapp.w4b/files/Media/.Statuses"))
        } else {
            possibleDirs.add(File(root, "Android/media/com.whatsapp/WhatsApp/Media/.Statuses"))
            possibleDirs.add(File(root, "WhatsApp/Media/.Statuses"))
            possibleDirs.add(File(root, "Android/data/com.whatsapp/files/Media/.Statuses"))
        }

        val resultList = mutableListOf<StatusMedia>()
        val seen = mutableSetOf<String>()

        for (dir in possibleDirs) {
            if (!dir.exists() || !dir.isDirectory) continue
            val files = dir.listFiles() ?: continue
            for (file in files) {
                if (!file.isFile) continue
                val name = file.name
                if (name.endsWith(".nomedia", ignoreCase = true)) continue

                val path = file.absolutePath
                val pathLower = path.lowercase()
                // Each variant's candidate folders already match this test through their fixed
                // paths, with a marker in every business path and none in the regular ones.
                val isWaBusinessPath = pathLower.contains("w4b") || pathLower.contains("whatsapp business") || pathLower.contains("whatsapp%20business")
                val matchesApp = if (isBusiness) isWaBusinessPath else !isWaBusinessPath

                if (matchesApp) {
                    val nameLower = file.name.lowercase()
                    val isImage = nameLower.endsWith(".jpg") || nameLower.endsWith(".jpeg") || nameLower.endsWith(".png") || nameLower.endsWith(".webp")
                    val isVideo = nameLower.endsWith(".mp4") || nameLower.endsWith(".3gp") || nameLower.endsWith(".mkv") || nameLower.endsWith(".webm")

                    if (isImage || isVideo) {
                        // The seen set covers all three folders. If the same name and size appear
                        // in two of them, the copy from the earlier folder in possibleDirs is
                        // kept.
                        val fileKey = "${file.name.lowercase()}_${file.length()}"
                        if (seen.add(fileKey)) {
                            // Use FileProvider URI if possible, otherwise fallback to file URI
                            val fileUri = try {
                                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                            } catch (e: Exception) {
                                Uri.fromFile(file)
                            }
                            resultList.add(
                                StatusMedia(
                                    id = file.absolutePath,
                                    file = file,
                                    uri = fileUri,
                                    isVideo = isVideo,
                                    fileName = file.name,
                                    fileSize = file.length(),
                                    lastModified = file.lastModified(),
                                    isBusiness = isBusiness
                                )
                            )
                        }
                    }
                }
            }
        }
        return resultList
    }

    /**
     * Copies the media into a public folder and returns true when every step completes, or false
     * after logging any exception. The MIME type comes from the file extension, falling back to
     * one chosen by isVideo. The current-millis
     * prefix keeps repeated saves from colliding: saving "a.mp4" when currentTimeMillis is 123
     * gives "WhoCaller_Status_123_a.mp4".
     */
    fun saveStatusToGallery(context: Context, status: StatusMedia): Boolean {
        return try {
            val resolver = context.contentResolver
            val isVideo = status.isVideo
            val mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(status.fileName.substringAfterLast('.', "").lowercase(Locale.ROOT))
                ?: if (isVideo) "video/mp4" else "image/jpeg"
            val relPath = if (isVideo) {
                "Movies/WhoCaller Statuses"
            } else {
                "Pictures/WhoCaller Statuses"
            }
            val displayName = "WhoCaller_Status_${System.currentTimeMillis()}_${status.fileName}"

            // On API 29 and above the file goes through MediaStore with RELATIVE_PATH, so no
            // storage permission is needed to create it in the shared collection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val collection: Uri = if (isVideo) {
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                }

                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
                    // IS_PENDING = 1 hides the new row from other apps while bytes are still being
                    // written. It is cleared only after the copy finishes.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                // If the insert fails, nothing has been written and the method reports failure.
                val collectionUri = resolver.insert(collection, values) ?: return false
                try {
                    resolver.openOutputStream(collectionUri)?.use { out ->
                        if (status.file != null && status.file.exists()) {
                            status.file.inputStream().use { input -> input.copyTo(out) }
                        } else {
                            resolver.openInputStream(status.uri)?.use { input -> input.copyTo(out) }
                        }
                    }
                } catch (e: Exception) {
                    resolver.delete(collectionUri, null, null)
                    throw e
                }

                // Clearing the values before putting IS_PENDING = 0 makes sure the update changes
                // only the pending flag and does not rewrite the name or path.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(collectionUri, values, null, null)
            } else {
                // Below API 29 the file is written directly into the public Movies or Pictures
                // folder, inside a subfolder.
                val root = if (isVideo) {
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                } else {
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                }
                val saveDir = File(root, "WhoCaller Statuses")
                if (!saveDir.exists()) {
                    // The result of mkdirs is not checked. If the folder cannot be created,
                    // outputStream throws and the catch below returns false.
                    saveDir.mkdirs()
                }

                val saveFile = File(saveDir, displayName)
                saveFile.outputStream().use { out ->
                    if (status.file != null && status.file.exists()) {
                        status.file.inputStream().use { input -> input.copyTo(out) }
                    } else {
                        resolver.openInputStream(status.uri)?.use { input -> input.copyTo(out) }
                    }
                }

                // The scanner broadcast asks the media scanner to index the new file so that
                // gallery apps can list it.
                val scanIntent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile))
                context.sendBroadcast(scanIntent)
            }
            true
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to save status to gallery: ${e.message}")
            false
        }
    }

    fun shareStatus(context: Context, status: StatusMedia) {
        try {
            // The read grant lets the receiving app open a provider or tree URI that belongs to
            // this app's grant.
            val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = if (status.isVideo) "video/*" else "image/*"
                putExtra(android.content.Intent.EXTRA_STREAM, status.uri)
                flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(android.content.Intent.createChooser(intent, "Share Status via"))
        } catch (e: Exception) {
            // If the chooser cannot be started, the direct File is handed to FileOpenerHelper when
            // there is one. Tree entries only log the error.
            if (status.file != null) {
                FileOpenerHelper.shareFile(context, status.file, "Share Status via")
            } else {
                SafeLog.e(TAG, "Share error: ${e.message}")
            }
        }
    }

    fun openStatusInSystemViewer(context: Context, status: StatusMedia) {
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(status.uri, if (status.isVideo) "video/*" else "image/*")
                // FLAG_ACTIVITY_NEW_TASK is set on the inner view intent together with the read
                // grant.
                flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(android.content.Intent.createChooser(intent, if (status.isVideo) "Play Video with" else "Open Photo with"))
        } catch (e: Exception) {
            if (status.file != null) {
                FileOpenerHelper.openFile(context, status.file, true, if (status.isVideo) "Play Video with" else "Open Photo with")
            } else {
                SafeLog.e(TAG, "Open media error: ${e.message}")
            }
        }
    }

    /**
     * Keeps decoded video thumbnails in memory, weighing each bitmap by its byteCount against a
     * budget of 16 × 1024 × 1024 = 16,777,216 bytes. A 360×360 ARGB_8888 frame takes 518,400
     * bytes, so about 32 such thumbnails fit within the budget.
     */
    object VideoThumbnailCache {
        private const val VIDEO_THUMBNAIL_CACHE_BYTES = 16L * 1024 * 1024
        private val memoryCache = ByteBoundedLruCache<String, Bitmap>(
            VIDEO_THUMBNAIL_CACHE_BYTES,
            { _, bitmap -> bitmap.byteCount.toLong() },
        )

        suspend fun getVideoThumbnail(context: Context, status: StatusMedia): Bitmap? = withContext(Dispatchers.IO) {
            // Including size and modification time in the key means a file that changes under the
            // same id misses the cache and is decoded again.
            val cacheKey = "${status.id}_${status.fileSize}_${status.lastModified}"
            memoryCache.get(cacheKey)?.let { return@withContext it }

            var thumb: Bitmap? = null
            try {
                // ContentResolver.loadThumbnail exists from API 29 on. Any Throwable it raises is
                // only logged, and the retriever fallback below then runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        thumb = context.contentResolver.loadThumbnail(status.uri, Size(360, 360), null)
                    } catch (e: Throwable) {
                        SafeLog.w(TAG, "Something in this part did not work", e)
                    }
                }
                
                if (thumb == null) {
                    val mmr = MediaMetadataRetriever()
                    try {
                        if (status.file != null && status.file.exists() && status.file.canRead()) {
                            mmr.setDataSource(status.file.absolutePath)
                        } else if (status.uri.scheme == "file") {
                            status.uri.path?.let { mmr.setDataSource(it) }
                        } else {
                            mmr.setDataSource(context, status.uri)
                        }
                        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            // getScaledFrameAtTime (API 27 and later) takes the sync frame closest
                            // to 1,000,000 µs and scales it to fit 360×360. When it returns null,
                            // frameAtTime returns a representative frame without scaling.
                            thumb = mmr.getScaledFrameAtTime(
                                1_000_000L, // 1s
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                360,
                                360
                            ) ?: mmr.frameAtTime
                        } else {
                            thumb = mmr.frameAtTime
                        }
                    } finally {
                        try {
                            // The retriever is released in finally whether or not extraction
                            // succeeded, and a failing release is only logged.
                            mmr.release()
                        } catch (e: Throwable) {
                            SafeLog.w(TAG, "Something in this part did not work", e)
                        }
                    }
                }
                
                // Only successful frames are cached, so a failed extraction is tried again on the
                // next call.
                if (thumb != null) {
                    memoryCache.put(cacheKey, thumb)
                }
            } catch (e: Exception) {
                // setDataSource failures on unreadable sources end up here, and the method returns
                // null for them.
                SafeLog.w(TAG, "Video thumbnail extraction notice for ${status.fileName}: ${e.message}")
            }
            
            thumb
        }
    }

    /**
     * file is set only by the direct scan. uri is a document URI for tree entries, and a provider
     * or file URI for scanned files.
     */
    data class StatusMedia(
        val id: String,
        val file: File? = null,
        val uri: Uri,
        val isVideo: Boolean,
        val fileName: String,
        val fileSize: Long,
        val lastModified: Long,
        val isBusiness: Boolean
    ) {
        /**
         * Uses 1024-based units and Locale.ROOT, so the decimal mark is always a dot. For example,
         * 1023 gives "1023 B", 1536 gives "1.5 KB", and 1,048,576 gives kb = 1024.0, which is not
         * below 1024, so the result is "1.0 MB".
         */
        val formattedSize: String
            get() {
                if (fileSize < 1024) return "$fileSize B"
                val kb = fileSize / 1024.0
                if (kb < 1024) return "%.1f KB".format(Locale.ROOT, kb)
                val mb = kb / 1024.0
                return "%.1f MB".format(Locale.ROOT, mb)
            }
    }
}
