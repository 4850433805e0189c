/*
 * Keeps one JPEG caller picture per phone number in the app's private files, taken from the system
 * photo picker or the camera. Picking, capture and the permission dialog all go through
 * awaitResult, which registers a one-off launcher on the activity behind the context and holds
 * choiceLock, so only one such dialog is open at a time. A chosen uri goes to storePhotoFor, which
 * uses decodeForAvatar to load it downsampled and turned upright, writes a ".part" staging file
 * and moves it onto the key-named target. Camera scratch files are tracked in captureFiles from
 * capture until they are stored or dropped, and stale ones are pruned before each new capture.
 * Reads fall back to ProfilePhotoHelper's contact photo file when no picture of this helper's own
 * exists.
 */
package com.example.util

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.data.model.ContactKeyRules
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One caller picture per (normalized) phone number, stored as a single JPEG inside this app's
 * private files. This singleton opens the photo picker or the camera, copies the chosen picture
 * into the app's own folder, and hands the saved path back.
 *
 *  - the picture is named by the number's key, in the "contact_photos" folder,
 *  - it is shrunk to at most [MAX_EDGE_PX] on its long edge and corrected for the way it is turned,
 *  - it is saved on IO, and every step is guarded: a failure is logged and shows no photo.
 *    Removing the picture goes through [ProfilePhotoHelper.deleteContactPhoto].
 */
object CallerPhotoUploadHelper {

    private const val TAG = "CallerPhotoUploadHelper"

    /** The sub-folder of the app's cache that holds camera captures before they are copied in. */
    private const val CAPTURE_FOLDER = "caller_photo_capture"

    /** The saved file's extension. */
    private const val FILE_SUFFIX = ".jpg"

    /** Longest edge, in pixels, kept for a saved picture. */
    const val MAX_EDGE_PX = 512

    /** JPEG quality for a saved picture. */
    private const val JPEG_QUALITY = 85

    /** Captures older than this are cleared away. */
    private const val CAPTURE_MAX_AGE_MILLIS = 60L * 60 * 1000

    /** The folder inside the app's private files that holds the saved caller pictures. */
    private const val PHOTO_FOLDER = "contact_photos"

    /** How long a picking step waits before it gives up. */
    private const val WAIT_MILLIS = 3L * 60 * 1000

    /** Only one picking step runs at a time. */
    internal val choiceLock = Mutex()

    /** The scratch files the camera wrote this run, so we can clear exactly the one that was used. */
    private val captureFiles = ConcurrentHashMap<String, File>()

    /** The key a caller picture is stored under, as [ContactKeyRules] forms it. */
    fun canonicalKey(phone: String): String = ContactKeyRules.canonicalKey(phone.trim())

    /** The key a caller picture is stored under, for a number. */
    internal fun storageKey(phone: String): String {
        // The number is trimmed before ContactKeyRules sees it, so stray spaces never give a
        // second key for the same number.
        val canonical = canonicalKey(phone)
        // A blank canonical key falls back to ProfilePhotoHelper.normalizePhoneKey; if that is
        // blank too, store, read and delete all treat the number as having nothing filed.
        return canonical.ifBlank { ProfilePhotoHelper.normalizePhoneKey(phone.trim()) }
    }

    /** Where a caller's picture lives. */
    fun photoPathFor(context: Context, phone: String): File =
        File(photoFolder(context), storageKey(phone) + FILE_SUFFIX)

    /**
     * The saved pictures live under filesDir, not cacheDir, so they are not part of the cache that
     * holds the camera scratch files.
     */
    internal fun photoFolder(context: Context): File = File(context.filesDir, PHOTO_FOLDER)

    /** A file provider address granting the camera rights to write into a private scratch file. */
    fun cameraUriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

    /** A fresh, empty scratch file for the camera to fill once, lifted off the caller's thread. */
    suspend fun captureTargetFile(context: Context): File = withContext(Dispatchers.IO) {
        // Each new capture first prunes scratch files older than an hour, so captures that were
        // never stored do not pile up.
        clearOldCaptures(context)
        val folder = File(context.cacheDir, CAPTURE_FOLDER).apply { if (!exists()) mkdirs() }
        // A millisecond timestamp plus eight random hex characters keeps two captures made in the
        // same millisecond from sharing a name.
        File(folder, "capture_${System.currentTimeMillis()}_${shortId()}.jpg")
    }

    /** True when the camera permission has already been granted. */
    fun hasCameraPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** True when this handset has any camera, front or back. */
    fun deviceHasCamera(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /**
     * Copies the picture at [uri] into the saved folder for [phone], replacing any picture
     * already there, and returns the saved file's path, or an empty string on failure. The
     * picture is turned the right way up, shrunk to [MAX_EDGE_PX] on its long edge, and
     * written as a JPEG. A number without a usable key files nothing.
     */
    suspend fun storePhotoFor(context: Context, phone: String, uri: Uri): String {
        // The key is checked before switching to IO, so a number without a key returns "" at once
        // and touches no files.
        val key = storageKey(phone)
        if (key.isBlank()) {
            SafeLog.w(TAG, "A picture needs a number to belong to")
            return ""
        }
        return withContext(Dispatchers.IO) {
            try {
                val folder = photoFolder(context).apply { if (!exists()) mkdirs() }
                val target = File(folder, key + FILE_SUFFIX)
                // The staging file sits beside the target in the same folder, so the target is
                // only replaced once a complete JPEG exists.
                val staging = File(folder, key + FILE_SUFFIX + ".part")
                // Null here means the picture's size could not be read or its stream could not be
                // opened.
                val decoded = decodeForAvatar(context, uri)
                if (decoded == null) {
                    SafeLog.w(TAG, "The picture that was chosen could not be read")
                    return@withContext ""
                }
                try {
                    FileOutputStream(staging).use { out ->
                        decoded.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                    }
                } finally {
                    // Recycling in finally frees the pixels even when compress or the stream
                    // throws; the bitmap is not used after writing.
                    decoded.recycle()
                }
                // Clear the contacts pages' copy for this number first.
                ProfilePhotoHelper.deleteContactPhoto(context, phone)
                // When renameTo returns false, the staging file is copied over the target instead
                // and then removed, so the target still ends up holding the new picture.
                if (!staging.renameTo(target)) {
                    staging.copyTo(target, overwrite = true)
                    staging.delete()
                }
                // Only a camera scratch file is removed here; a picker uri does not match a
                // tracked capture or the capture folder and is left alone.
                clearCaptureSource(context, uri)
                // The cache is cleared after the new file is in place, so the next read picks up
                // this picture rather than an older copy.
                ProfilePhotoHelper.invalidateContactPhotoCache(phone)
                target.absolutePath
            } catch (error: Throwable) {
                // Throwable is caught so that an OutOfMemoryError while decoding also becomes the
                // "" failure value instead of crashing the caller.
                SafeLog.w(TAG, "The picture could not be kept for this caller", error)
                ""
            }
        }
    }

    /**
     * Reads the saved caller image path for [phone], or null when none has been set.
     *
     * A picture that is no longer there is treated the same as no picture at all. When no
     * picture of its own is filed under this number, the contact photo file from
     * [ProfilePhotoHelper] is used instead.
     */
    suspend fun readPhotoFor(context: Context, phone: String): String? = withContext(Dispatchers.IO) {
        // A number without a key gives null without touching the disk.
        if (storageKey(phone).isBlank()) return@withContext null
        try {
            val own = photoPathFor(context, phone)
            // A zero-length file counts as no picture, so an empty file is never handed out as a
            // photo.
            if (own.exists() && own.length() > 0) return@withContext own.absolutePath
            // Only when no picture of this helper's own is filed does the contact photo file from
            // ProfilePhotoHelper get a turn, under the same existence and length rules.
            val shared = ProfilePhotoHelper.getExistingContactPhotoFile(context, phone)
            if (shared != null && shared.exists() && shared.length() > 0) shared.absolutePath else null
        } catch (error: Throwable) {
            SafeLog.w(TAG, "The photo of this caller could not be read", error)
            null
        }
    }

    /**
     * Removes the saved picture for [phone] through [ProfilePhotoHelper.deleteContactPhoto] and
     * reports whether a picture existed and was removed. Failures are logged and give `false`.
     */
    suspend fun deletePhotoFor(context: Context, phone: String): Boolean = withContext(Dispatchers.IO) {
        if (storageKey(phone).isBlank()) return@withContext false
        try {
            // The existing file is looked up before deleting; with no file the result is false
            // even if deleteContactPhoto reports success.
            val hadOwn = ProfilePhotoHelper.getExistingContactPhotoFile(context, phone) != null
            val removed = ProfilePhotoHelper.deleteContactPhoto(context, phone)
            hadOwn && removed
        } catch (error: Throwable) {
            SafeLog.w(TAG, "The photo of this caller could not be cleared away", error)
            false
        }
    }

    /**
     * Loads the saved caller picture as a hologram-processed [Bitmap] for [phone], or null when
     * no picture has been set (or it could not be read). The file work runs on IO and the effect
     * on the default dispatcher; when the effect gives nothing, the plain picture is returned.
     */
    suspend fun loadPhotoFor(context: Context, phone: String): Bitmap? {
        // readPhotoFor has already applied the key check, the zero-length rule and the
        // contact-photo fallback, so a null here covers all of those.
        val path = readPhotoFor(context, phone) ?: return null
        val source = withContext(Dispatchers.IO) {
            try {
                // This first pass reads only the header; a width or height of zero or less means
                // the file is not a picture the decoder understands.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
                val options = BitmapFactory.Options().apply {
                    // Saved pictures are already at most MAX_EDGE_PX, so this is 1 for them; a
                    // larger file reached through the fallback is sampled down, for example
                    // 4000x3000 decodes at size 4 to about 1000x750, with no further scaling here.
                    inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, MAX_EDGE_PX)
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                BitmapFactory.decodeFile(path, options)
            } catch (error: Throwable) {
                SafeLog.w(TAG, "The photo of this caller could not be drawn", error)
                null
            }
        } ?: return null
        return withContext(Dispatchers.Default) {
            // The effect runs off the main thread on Default; when it returns null the plain
            // decoded picture is returned instead.
            ProfilePhotoHelper.applyHologramToBitmap(source) ?: source
        }
    }

    /** Opens the system photo picker (media-safe, no storage permission) and returns the chosen uri or null. */
    suspend fun pickPhoto(context: Context): Uri? = awaitResult(
        context = context,
        keyPart = "caller_photo_pick",
        contract = ActivityResultContracts.PickVisualMedia(),
        input = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
    )

    /**
     * Opens the camera and returns the uri of the captured picture, or null when the camera could
     * not be used or nothing was taken.
     */
    suspend fun capturePhoto(context: Context): Uri? {
        // The device check comes first, so a handset without a camera never sees a permission
        // dialog.
        if (!deviceHasCamera(context)) {
            SafeLog.w(TAG, "This handset carries no camera that can take a picture")
            return null
        }
        if (!hasCameraPermission(context)) {
            // The permission request is its own awaitResult call, which takes and releases
            // choiceLock before the camera launch takes it again, so the two steps never wait on
            // each other.
            val granted = requestCameraPermission(context)
            if (!granted) {
                SafeLog.w(TAG, "The camera was not allowed, so no picture was taken")
                return null
            }
        }
        val target = captureTargetFile(context)
        val uri = cameraUriFor(context, target)
        // The scratch file is tracked by the uri string, so clearCaptureSource can later remove
        // exactly this file once the picture is stored.
        captureFiles[uri.toString()] = target
        // TakePicture answers true when the camera saved a picture; awaitResult gives null when it
        // timed out, failed or found no activity.
        val taken = awaitResult<Uri, Boolean>(
            context = context,
            keyPart = "caller_photo_capture",
            contract = ActivityResultContracts.TakePicture(),
            input = uri
        )
        // Anything other than true, including null, drops the tracking and deletes the scratch
        // file.
        if (taken != true) {
            captureFiles.remove(uri.toString())
            target.delete()
            return null
        }
        // An empty or missing file means nothing was captured.
        if (!target.exists() || target.length() <= 0) {
            // A camera can answer true yet leave the file empty, so the length is checked as well.
            captureFiles.remove(uri.toString())
            target.delete()
            return null
        }
        // The scratch file stays on disk until storePhotoFor clears it or clearOldCaptures finds
        // it more than an hour old.
        return uri
    }

    /** Asks for the camera permission, skipping the dialog when it has already been granted. */
    suspend fun requestCameraPermission(context: Context): Boolean {
        if (hasCameraPermission(context)) return true
        val result = awaitResult<String, Boolean>(
            context = context,
            keyPart = "caller_photo_camera_permission",
            contract = ActivityResultContracts.RequestPermission(),
            input = Manifest.permission.CAMERA
        )
        // A null answer from a timeout, a failure or a missing activity counts as denied.
        return result == true
    }

    /**
     * Picks a picture for [phone] and hands back its saved file path, or null if no picture was
     * chosen or keeping it failed. [onResult] is always called once.
     */
    fun pickAndStorePhoto(context: Context, phone: String, onResult: (String?) -> Unit) {
        // The scope is new and carries a SupervisorJob tied to no lifecycle, and it runs on
        // Main.immediate, so onResult is called on the main thread and the work goes on after the
        // calling screen returns.
        CoroutineScope(Dispatchers.Main.immediate + SupervisorJob()).launch {
            var savedPath: String? = null
            try {
                val picked = pickPhoto(context)
                if (picked != null) {
                    // The empty-string failure value from storePhotoFor becomes null for onResult.
                    savedPath = storePhotoFor(context, phone, picked).ifBlank { null }
                }
            } catch (error: Throwable) {
                SafeLog.w(TAG, "That photo could not be kept for this caller", error)
            }
            try {
                // onResult sits in its own try after the picking try, so it runs once even when
                // picking or storing threw, and an exception it throws is only logged.
                onResult(savedPath)
            } catch (error: Throwable) {
                SafeLog.w(TAG, "The screen that asked for the photo could not take it", error)
            }
        }
    }

    /**
     * Decodes the picture at [source] into a bitmap small enough to keep, already the right way
     * up. Reading the size before reading the picture keeps a large picture from ever being
     * loaded at full size.
     */
    internal fun decodeForAvatar(context: Context, source: Uri): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The stream is opened twice because the bounds pass consumes it; the pixels are decoded
        // from a fresh stream afterwards.
        resolver.openStream(source)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, MAX_EDGE_PX)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val sampled = resolver.openStream(source)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: return null
        // The picture is turned before the final scaling, so the long edge is measured on the
        // upright picture; a 90 or 270 degree turn swaps width and height.
        val turned = turnIfNeeded(sampled, turnFor(context, source))
        val longEdge = max(turned.width, turned.height)
        if (longEdge <= MAX_EDGE_PX) return turned
        // Worked through: a 4000x3000 photo is sampled at 4 to about 1000x750, the scale is
        // 512/1000 = 0.512, and the result is 512x384; coerceAtLeast keeps a very thin picture at
        // least one pixel wide or high.
        val scale = MAX_EDGE_PX.toFloat() / longEdge
        val width = (turned.width * scale).roundToInt().coerceAtLeast(1)
        val height = (turned.height * scale).roundToInt().coerceAtLeast(1)
        val resized = try {
            Bitmap.createScaledBitmap(turned, width, height, true)
        } catch (error: Throwable) {
            // The upright bitmap is recycled before the error is rethrown; storePhotoFor catches
            // it and returns "".
            turned.recycle()
            throw error
        }
        // createScaledBitmap can hand back the same bitmap when no scaling is needed, so only a
        // distinct original is recycled.
        if (resized != turned) turned.recycle()
        return resized
    }

    /** How far the sampler can jump down so the picture just still covers the wanted size. */
    internal fun sampleSizeFor(width: Int, height: Int, maxEdge: Int): Int {
        var size = 1
        var longEdge = max(width, height)
        // The sample size doubles only while halving the long edge still leaves at least maxEdge
        // pixels: 4000 gives 4 (2000, then 1000), 1024 gives 2 (512 is still enough), and 600
        // gives 1.
        while (longEdge / 2 >= maxEdge) {
            longEdge /= 2
            size *= 2
        }
        return size
    }

    /** The turn, in degrees, the picture needs to be shown the right way up. */
    private fun turnFor(context: Context, source: Uri): Int {
        // A file uri has its EXIF read by path; any other uri is read through the content
        // resolver's stream.
        val orientation = if (source.scheme == ContentResolver.SCHEME_FILE) {
            val path = source.path ?: return 0
            runCatching {
                ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        } else {
            // Both a thrown error and a stream that could not be opened end as ORIENTATION_NORMAL,
            // which maps to no turn.
            runCatching {
                context.contentResolver.openStream(source)?.use {
                    ExifInterface(it).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                }
            }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        }
        // Only the three pure rotations give a turn; mirrored orientations and any unknown value
        // give 0, so such pictures are kept as decoded.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /** Returns [source] turned by [degrees], recycling [source] when a new bitmap was made. */
    private fun turnIfNeeded(source: Bitmap, degrees: Int): Bitmap {
        // A zero turn returns the same bitmap, so the caller must not assume a new one was made.
        if (degrees == 0) return source
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        val turned = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        // createBitmap can return the source itself, so the source is recycled only when a
        // distinct bitmap came back.
        if (turned != source) source.recycle()
        return turned
    }

    /** The stream a chosen uri can be read from, whichever way the picker handed it over. */
    private fun ContentResolver.openStream(source: Uri): InputStream? {
        // A uri with no scheme is treated as a plain file path, just like a file uri.
        return if (source.scheme == null || source.scheme == ContentResolver.SCHEME_FILE) {
            val path = source.path ?: return null
            // Opening errors become null rather than exceptions, so callers read a failed open the
            // same as a picture that cannot be decoded.
            runCatching { FileInputStream(File(path)) }.getOrNull()
        } else {
            runCatching { openInputStream(source) }.getOrNull()
        }
    }

    /**
     * Opens one system picking step (photo picker / camera / permission dialog) and suspends
     * until it answers or [WAIT_MILLIS] pass. The launcher is unregistered whether the step
     * answered or not, and only one step runs at any time.
     */
    private suspend fun <I, O> awaitResult(
        context: Context,
        keyPart: String,
        contract: ActivityResultContract<I, O>,
        input: I
    ): O? {
        // Without a ComponentActivity there is no result registry to register with, so the step
        // answers null, which callers read as nothing chosen.
        val activity = activityFor(context) ?: run {
            SafeLog.w(TAG, "This screen cannot open a choice on its own")
            return null
        }
        // Launchers are registered and launched on the main thread; Main.immediate avoids a
        // needless hop when the caller is already there.
        return withContext(Dispatchers.Main.immediate) {
            // The lock is held for the whole wait, so a second request suspends until the first
            // answers or its WAIT_MILLIS run out.
            choiceLock.withLock {
                val registry = activity.activityResultRegistry
                // Registering straight on the registry is not tied to a lifecycle, so each call
                // uses a unique key and must unregister by hand in finally.
                val key = "${keyPart}_${UUID.randomUUID()}"
                val answer = CompletableDeferred<O?>()
                var registered: ActivityResultLauncher<I>? = null
                try {
                    registered = registry.register(key, contract) { answer.complete(it) }
                    registered.launch(input)
                    // A timeout after three minutes gives null, and so does a contract that itself
                    // answers null, such as a cancelled photo picker.
                    withTimeoutOrNull(WAIT_MILLIS) { answer.await() }
                } catch (error: Throwable) {
                    SafeLog.w(TAG, "That choice could not be opened", error)
                    null
                } finally {
                    // Unregistering runs after an answer, a timeout, an error or a cancellation
                    // alike; its own failure is logged and does not replace the result.
                    runCatching { registered?.unregister() }.onFailure {
                        SafeLog.w(TAG, "That choice could not be put away", it)
                    }
                }
            }
        }
    }

    /** The activity behind [context], found by walking out through at most 8 context wrappers. */
    private fun activityFor(context: Context): ComponentActivity? {
        var current: Context? = context
        var depth = 0
        // At most eight hops are taken; a chain that ends in a context which is not a
        // ContextWrapper stops with null.
        while (current != null && depth < 8) {
            if (current is ComponentActivity) return current
            current = (current as? ContextWrapper)?.baseContext
            depth++
        }
        return null
    }

    /** Removes the scratch copy of a capture once its picture is kept. */
    internal fun clearCaptureSource(context: Context, source: Uri) {
        // A capture made during this run is found by its uri string and removed from tracking as
        // it is deleted.
        val tracked = captureFiles.remove(source.toString())
        if (tracked != null) {
            runCatching { tracked.delete() }.onFailure {
                SafeLog.w(TAG, "The scratch file of the picture could not be cleared away", it)
            }
            return
        }
        // A file uri inside the capture folder is a scratch capture too.
        if (source.scheme == ContentResolver.SCHEME_FILE) {
            val path = source.path ?: return
            val folder = File(context.cacheDir, CAPTURE_FOLDER).absolutePath
            // The path is compared as a string prefix of the capture folder's absolute path.
            if (path.startsWith(folder)) {
                runCatching { File(path).delete() }.onFailure {
                    SafeLog.w(TAG, "The scratch file of the picture could not be cleared away", it)
                }
            }
        }
    }

    /** Removes captures older than [CAPTURE_MAX_AGE_MILLIS]. */
    internal fun clearOldCaptures(context: Context) {
        runCatching {
            val folder = File(context.cacheDir, CAPTURE_FOLDER)
            // A missing or unreadable folder makes listFiles return null, and the function then
            // returns without doing anything.
            val files = folder.listFiles() ?: return
            val now = System.currentTimeMillis()
            files.forEach { file ->
                runCatching {
                    // Each file has its own runCatching, so one file that cannot be deleted does
                    // not stop the rest; the age limit is 3,600,000 ms.
                    if (now - file.lastModified() > CAPTURE_MAX_AGE_MILLIS) file.delete()
                }.onFailure {
                    SafeLog.w(TAG, "An old scratch picture could not be cleared away", it)
                }
            }
        }
    }

    /**
     * The dashes are removed first, so the eight characters kept are always hexadecimal digits
     * from the random UUID.
     */
    internal fun shortId(): String = UUID.randomUUID().toString().replace("-", "").take(8)
}
