/*
 * Finds, stores, caches and recolours the pictures shown for phone contacts and for the user.
 * Contact pictures are filed in app storage under several spellings of a number, decoded sampled
 * down, and held in an LRU cache keyed by person key plus look (plain or console hologram). Reads
 * go cache, then app storage, then the phonebook provider. Background work runs on one IO scope,
 * and cache and state changes are published on the main thread, followed by a bump of
 * photoUpdateVersion so screens reading it recompose and ask again. The hologram filter shrinks a
 * bitmap, rewrites its pixels and remembers each result in a weak map.
 */
package com.example.util

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Base64
import android.util.LruCache
import android.util.Size
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.data.model.ContactKeyRules
import com.example.ui.theme.AppShape
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ProfilePhotoHelper {
    private const val TAG = "ProfilePhotoHelper"
    const val LOCAL_PHOTO_NAME = "user_profile_photo.jpg"
    private const val CONTACT_PHOTOS_DIR = "contact_photos"
    /**
     * Per look-key state driven through needsDecode, markWaiting, markHasPicture, forget and
     * clear; it decides whether getContactPhotoBitmapCached starts a background decode.
     */
    private val photoState = ContactPhotoCacheState()
    /**
     * The budget is in bytes: for example a 320 by 320 ARGB_8888 bitmap costs 409,600 bytes, so
     * about 40 such pictures fit before the least recently used one is evicted.
     */
    private const val PHOTO_CACHE_BYTES = 16 * 1024 * 1024
    internal val photoCache = object : LruCache<String, Bitmap>(PHOTO_CACHE_BYTES) {
        // Without this override LruCache counts entries rather than bytes, and the 16 MiB figure
        // would allow over sixteen million bitmaps.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    // A shared scope for photo work off the main thread.
    private val photoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Used by publishOnMainThread to queue work when the caller is on another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Remembers per person key whether a picture is known present or absent, so hasContactPhoto
     * can answer without touching disk; it is private, so only this object's save, delete, check
     * and clear paths change it.
     */
    private val photoMemory = PhotoAvailabilityMemory()

    private fun personKey(phone: String): String {
        // A blank number yields an empty key, which callers treat as having no picture.
        if (phone.isBlank()) return ""
        // A normalizer failure becomes an empty normalized form instead of an exception, so a key
        // is still built from the raw number.
        val normalized = try { PhoneNumberNormalizer.normalize(phone) } catch (e: Exception) { "" }
        return ProfilePhotoCacheKey.forPerson(phone, normalized)
    }

    /**
     * Read on every call, so a look change applies to the next lookup without clearing the cache.
     */
    private fun consoleLookOn(): Boolean =
        ProfilePhotoHologramRules.showsHologram(AppShape.consoleLook)

    /**
     * One person has a separate cache entry per look; the default reads the current look, so
     * callers that captured a look earlier must pass it explicitly.
     */
    private fun lookKey(key: String, console: Boolean = consoleLookOn()): String =
        ProfilePhotoCacheKey.forLook(key, console)

    private fun photoSpellings(phone: String, key: String): List<String> {
        // The linked set keeps the person key first and the trimmed raw number second while
        // dropping duplicates.
        val out = linkedSetOf(key, phone.trim())
        // If listing candidate keys throws, the failure is logged and the two starting spellings
        // are still returned.
        runCatching { out += getCandidateKeys(phone) }
            .onFailure { SafeLog.w(TAG, "The ways this number may be written could not be listed", it) }
        return out.filter { it.isNotBlank() }
    }

    /**
     * Both looks are dropped from the cache and from photoState, so neither a plain nor a hologram
     * copy outlives a change.
     */
    private fun forgetBothLooks(key: String) {
        if (key.isBlank()) return
        photoCache.remove(lookKey(key, console = false))
        photoCache.remove(lookKey(key, console = true))
        photoState.forget(lookKey(key, console = false))
        photoState.forget(lookKey(key, console = true))
    }

    internal fun publishOnMainThread(block: () -> Unit) {
        // On the main thread the block runs inline, so its effect is visible when the call
        // returns; from any other thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /** One counter for every screen, bumped whenever a cached picture changes. */
    val photoUpdateVersion: MutableLongState = mutableLongStateOf(0L)

    /**
     * Returns at once: the cached bitmap for the current look, or null while a decode may be
     * running in the background; callers read photoUpdateVersion and call again once it changes.
     */
    fun getContactPhotoBitmapCached(context: Context, phone: String): Bitmap? {
        val key = personKey(phone)
        if (key.isBlank()) return null
        // The look is captured once, so the decoded result is filed under the look that was asked
        // for even if the look changes while decoding.
        val console = consoleLookOn()
        photoCache.get(lookKey(key, console))?.let { return it }
        // The key is marked waiting before the launch, on the caller's thread, so photoState
        // already knows of this decode when the next call asks needsDecode.
        if (photoState.needsDecode(lookKey(key, console))) {
            photoState.markWaiting(lookKey(key, console))
            photoScope.launch {
                val bitmap = getContactPhotoBitmap(context, phone, console)
                publishOnMainThread {
                    if (bitmap != null) {
                        photoCache.put(lookKey(key, console), bitmap)
                        photoState.markHasPicture(lookKey(key, console))
                        // Only a new picture bumps the counter: a bump after a failed decode made
                        // every screen reading it call again, decode again and fail again, endlessly.
                        photoUpdateVersion.longValue = photoUpdateVersion.longValue + 1L
                    } else {
                        // A failed decode releases the key instead of marking it, leaving
                        // photoState to decide whether a later call tries again.
                        photoState.forget(lookKey(key, console))
                    }
                }
            }
        }
        return null
    }

    /** Clears every cached look of a person's picture under all spellings
        of the number, so the next screen fetches it again. */
    fun invalidateContactPhotoCache(phone: String) {
        val key = personKey(phone)
        forgetBothLooks(key)
        // Each spelling is turned into its own person key, since the picture may have been cached
        // under any of them.
        for (spelling in photoSpellings(phone, key)) {
            forgetBothLooks(personKey(spelling))
        }
        // Screens showing this picture must fetch it again.
        publishOnMainThread {
            photoUpdateVersion.longValue = photoUpdateVersion.longValue + 1L
        }
    }

    /** Caches a picture for one look under every spelling of the given keys. */
    internal fun publishPhoto(bitmap: Bitmap, console: Boolean, vararg keys: String) {
        // Each raw key and its person key are both kept, trimmed and stripped of blanks, then
        // every survivor is mapped through personKey and deduplicated; for example a number and
        // its digits-only form end up as the distinct person keys they produce.
        val spellings = keys
            .flatMap { listOf(it, personKey(it)) }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { personKey(it) }
            .distinct()
        // Cache and version updates happen on the main thread.
        publishOnMainThread {
            spellings.forEach { key ->
                photoCache.put(lookKey(key, console), bitmap)
                photoState.markHasPicture(lookKey(key, console))
            }
            photoUpdateVersion.longValue = photoUpdateVersion.longValue + 1L
        }
    }

    /**
     * Turns a picked image into JPEG bytes whose longest edge is at most maxDimension, or null
     * when it cannot be read.
     */
    fun compressToThumbnail(
        context: Context,
        uri: Uri,
        maxDimension: Int = 1080,
        quality: Int = 82
    ): ByteArray? {
        return try {
            // Phonebook pictures are tried first through the provider's own thumbnail; when that
            // yields nothing the general two-pass decode below runs.
            if (comesFromPhonebook(uri)) {
                loadSmallPicture(context, uri, maxDimension)?.let {
                    return compressPicture(it, maxDimension, quality)
                }
            }
            // 1. Decode image bounds to calculate sampling size
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            
            // This stream is consumed by the bounds pass, so the real decode opens a second one.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, options)
            }

            val width = options.outWidth
            val height = options.outHeight

            // A failed bounds decode, or a null stream that left the options untouched, gives a
            // non-positive size and ends here with null.
            if (width <= 0 || height <= 0) return null

            // Calculate scaling down sample size
            var inSampleSize = 1
            // Halves until both edges are within twice the target; e.g. 4000 by 3000 with 1080
            // gives a limit of 2160, 4000 exceeds it, so the size becomes 2 and the decode is
            // about 2000 by 1500.
            while (width / inSampleSize > maxDimension * 2 || height / inSampleSize > maxDimension * 2) {
                inSampleSize *= 2
            }

            // 2. Decode the actual sampled image
            val finalOptions = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
                // Full 32-bit colour is kept for the JPEG encoder, unlike the 16-bit decodes used
                // for display.
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            // A null stream or a failed decode ends with null.
            val bitmap = context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, finalOptions)
            } ?: return null

            // compressPicture does the exact scaling, e.g. 2000 by 1500 to 1080 by 810, and
            // recycles the decoded bitmap.
            return compressPicture(bitmap, maxDimension, quality)

        } catch (e: Exception) {
            // Any read, decode or compress error is logged and reported as null.
            SafeLog.e(TAG, "Failed to compress profile photo to thumbnail", e)
            null
        }
    }

    /**
     * Same pipeline as compressToThumbnail, differing only in the default quality of 80.
     */
    fun compressToHyperThumbnail(
        context: Context,
        uri: Uri,
        maxDimension: Int = 1080,
        quality: Int = 80
    ): ByteArray? = compressToThumbnail(context, uri, maxDimension, quality)

    /** Writes the user's own profile photo to app storage. */
    fun saveThumbnailLocally(context: Context, bytes: ByteArray): File? {
        return try {
            // Always the same name, so each save replaces the previous photo.
            val file = File(context.filesDir, LOCAL_PHOTO_NAME)
            FileOutputStream(file).use { it.write(bytes) }
            file
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to write local profile photo", e)
            null
        }
    }

    fun deleteLocalThumbnail(context: Context): Boolean {
        return try {
            val file = File(context.filesDir, LOCAL_PHOTO_NAME)
            // A missing file counts as deleted, so the result is false only when a delete fails or
            // throws.
            if (file.exists()) file.delete() else true
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to delete local profile photo", e)
            false
        }
    }

    /** Deletes the user's own photo and clears the in-memory picture caches. */
    fun clearAllUserPhotos(context: Context) {
        try {
            // Only the user's own file is removed; contact pictures under contact_photos stay on
            // disk and are read again on the next lookup.
            deleteLocalThumbnail(context)
            photoCache.evictAll()
            photoMemory.clear()
            photoState.clear()
            publishOnMainThread {
                // A timestamp instead of an increment: any new value differs from the old one,
                // which is all readers need to recompose.
                photoUpdateVersion.longValue = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The local pictures could not be cleared", e)
        }
    }

    /**
     * Letters, spaces and punctuation vanish and each '+' becomes plus_; e.g. "+12 (345)-678"
     * gives "plus_12345678".
     */
    fun normalizePhoneKey(phone: String): String {
        // Keep only digits and '+', then spell '+' as plus_ so the key is safe as a file name
        return phone.replace(Regex("[^0-9+]"), "")
            .replace("+", "plus_")
    }

    /**
     * Generates an extensive array of matching keys based on possible phone number formats.
     * This ensures that if a contact is called via various formats, their photo is found.
     */
    fun getCandidateKeys(phone: String): List<String> {
        // Blank numbers yield no keys.
        if (phone.isBlank()) return emptyList()
        // A number without a canonical key belongs to no one and has no picture.
        if (ContactKeyRules.canonicalKey(phone).isEmpty()) return emptyList()
        // Insertion order is kept because getExistingContactPhotoFile takes the first candidate
        // that has a file; duplicates from the steps below collapse.
        val keys = linkedSetOf<String>()
        
        // 1. The person key
        val personKey = personKey(phone)
        if (personKey.isNotBlank()) keys.add(personKey)
        
        // 2. Normalized formatting (replaces + with plus_ etc.)
        keys.add(normalizePhoneKey(phone))
        
        // 3. Normalized number with country code variants
        val tenDigit = PhoneNumberNormalizer.normalize(phone)
        // Each variant below is a file-name spelling a picture may have been saved under.
        if (tenDigit.isNotBlank()) {
            keys.add(tenDigit)
            keys.add("plus_91$tenDigit") // With +91
            keys.add("91$tenDigit")      // Country code only format
            keys.add("0$tenDigit")       // Local format starting with 0
            keys.add("plus_$tenDigit")
        }
        
        // 4. Stripped/digits-only format
        val digitsOnly = phone.replace(Regex("[^0-9]"), "")
        if (digitsOnly.isNotBlank()) {
            keys.add(digitsOnly)
            keys.add("plus_$digitsOnly")
            // Longer than ten digits: the last ten are also tried, e.g. a 12-digit string adds its
            // final ten digits alone and with the two prefixes.
            if (digitsOnly.length > 10) {
                val trailing10 = digitsOnly.takeLast(10)
                keys.add(trailing10)
                keys.add("plus_91$trailing10")
                keys.add("91$trailing10")
            }
        }
        
        // Every candidate must be judged the same person as the input by ContactKeyRules, so a
        // variant the rules tie to someone else is dropped.
        return keys
            .filter { it.isNotBlank() }
            .filter { ContactKeyRules.isSamePerson(it, phone) }
    }

    /**
     * Tries to resolve the stored file for the phone number by checking all matching signature variants.
     * If a match is found under an alternate variant, it is also copied to the normalized number's key.
     */
    fun getExistingContactPhotoFile(context: Context, phone: String): File? {
        if (phone.isBlank()) return null
        val photosDir = File(context.filesDir, CONTACT_PHOTOS_DIR)
        if (!photosDir.exists()) return null

        val candidates = getCandidateKeys(phone)
        for (candidate in candidates) {
            val file = File(photosDir, "$candidate.jpg")
            // Zero-length files are skipped, so an empty file never counts as a picture.
            if (file.exists() && file.length() > 0) {
                // If it's an alternate form, update the canonical key location for consistency
                val canonicalKey = PhoneNumberNormalizer.normalize(phone)
                // The copy happens only when the found name differs from the nonblank normalized
                // form, that form is still the same person, and no file exists under it; e.g. a
                // hit on a digits-only name is copied to the normalized name once.
                if (canonicalKey.isNotBlank() && 
                    candidate != canonicalKey &&
                    ContactKeyRules.isSamePerson(canonicalKey, phone)) {
                    val target = File(photosDir, "$canonicalKey.jpg")
                    if (!target.exists()) {
                        // A failed copy is only logged; the found file is returned either way.
                        try {
                            file.copyTo(target)
                            return file // copied; the original is still returned
                        } catch (e: Exception) {
                            SafeLog.w(TAG, "A contact picture could not be filed under its own name", e)
                            return file
                        }
                    }
                }
                return file
            }
        }
        return null
    }

    /**
     * Returns the path a contact's picture would be written to; the directory is created but the
     * file may not exist.
     */
    fun getContactPhotoFile(context: Context, phone: String): File {
        val photosDir = File(context.filesDir, CONTACT_PHOTOS_DIR)
        if (!photosDir.exists()) {
            photosDir.mkdirs()
        }
        val canonicalKey = PhoneNumberNormalizer.normalize(phone)
        // Falls back to the raw normalized key when the normalizer yields nothing.
        val fileName = if (canonicalKey.isNotBlank()) "$canonicalKey.jpg" else "${normalizePhoneKey(phone)}.jpg"
        return File(photosDir, fileName)
    }

    /**
     * Answers from memory, then either look in the cache, then app storage; the phonebook is not
     * consulted, so a picture that exists only there reports false.
     */
    fun hasContactPhoto(context: Context, phone: String): Boolean {
        if (phone.isBlank()) return false
        val key = personKey(phone)
        if (key.isBlank()) return false

        // Check in-memory
        if (photoMemory.isKnownPresent(key)) return true
        // A remembered absence answers false without touching disk.
        if (photoMemory.isKnownAbsent(key)) return false

        if (photoCache.get(lookKey(key, console = false)) != null) {
            photoMemory.recordPresent(key)
            return true
        }
        if (photoCache.get(lookKey(key, console = true)) != null) {
            photoMemory.recordPresent(key)
            return true
        }

        // Check file system using the resolver
        val existingFile = getExistingContactPhotoFile(context, phone)
        return if (existingFile != null) {
            photoMemory.recordPresent(key)
            true
        } else {
            // The absence is remembered, so later checks for this key skip the disk.
            photoMemory.recordAbsent(key)
            false
        }
    }

    suspend fun loadContactPhotoBitmap(context: Context, phone: String): Bitmap? {
        // The lookup may touch disk and the contacts provider, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            getContactPhotoBitmap(context, phone)
        }
    }

    /**
     * Compresses to at most 512 pixels at quality 80, writes the same bytes under up to three
     * names, refreshes the caches and starts an upload; false only when the image cannot be read
     * or a step throws.
     */
    fun saveContactPhoto(context: Context, phone: String, uri: Uri): Boolean {
        return try {
            val bytes = compressToThumbnail(context, uri, maxDimension = 512, quality = 80)
            if (bytes == null) return false

            val photosDir = File(context.filesDir, CONTACT_PHOTOS_DIR)
            if (!photosDir.exists()) {
                photosDir.mkdirs()
            }

            val canonicalKey = PhoneNumberNormalizer.normalize(phone)
            val primaryName = if (canonicalKey.isNotBlank()) canonicalKey else normalizePhoneKey(phone)
            
            // Save with canonical key
            val primaryFile = File(photosDir, "$primaryName.jpg")
            FileOutputStream(primaryFile).use { it.write(bytes) }
            
            // Save also with raw normalized key to maintain compatibility and robust lookup
            val rawNormalized = normalizePhoneKey(phone)
            // E.g. "+12 (345)-678" writes "plus_12345678.jpg" and "12345678.jpg"; when the
            // normalizer yields nothing the first is also the primary name and is not written
            // twice.
            if (rawNormalized.isNotBlank() && rawNormalized != primaryName) {
                val altFile = File(photosDir, "$rawNormalized.jpg")
                FileOutputStream(altFile).use { it.write(bytes) }
            }

            // Save with standard digits filter as well
            val digitsOnly = phone.replace(Regex("[^0-9]"), "")
            if (digitsOnly.isNotBlank() && digitsOnly != primaryName && digitsOnly != rawNormalized) {
                val digitsFile = File(photosDir, "$digitsOnly.jpg")
                FileOutputStream(digitsFile).use { it.write(bytes) }
            }

            val photoKey = personKey(phone)
            // Old entries for both looks go first, so the next lookup reads the newly written file
            // instead of a stale bitmap.
            forgetBothLooks(photoKey)
            // Decode the new picture once and cache it under every spelling
            photoScope.launch {
                // Decoding runs off the caller's thread; if the bytes do not decode, nothing is
                // cached and a later lookup reads the file.
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@launch
                // The look is read when the decode runs, and the picture is cached only for that
                // look.
                val console = consoleLookOn()
                publishPhoto(
                    pictureForLook(decoded, console), console,
                    photoKey, phone, primaryName, rawNormalized, digitsOnly,
                )
            }
            // Marked present straight away, before the background decode finishes, so
            // hasContactPhoto answers true at once.
            photoMemory.recordPresent(personKey(phone))
            // The upload runs in the background and its outcome does not change the returned
            // value.
            uploadContactPhotoToCloud(context, phone, bytes)

            // Notify observers
            publishOnMainThread {
                photoUpdateVersion.longValue = photoUpdateVersion.longValue + 1L
            }
            true
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to save a contact picture", e)
            false
        }
    }

    fun uploadContactPhotoToCloud(context: Context, phone: String, bytes: ByteArray) {
        // The launch returns immediately; with the SupervisorJob a failing child does not cancel
        // the scope's other photo jobs.
        photoScope.launch {
            uploadContactPhotoInBackground(phone, bytes)
        }
    }

    /**
     * Sends the saved picture to the cloud as Base64 under the contact's number. Nothing is sent
     * without a cloud session, and a failure is only logged: the local copy stays the one shown.
     */
    private fun uploadContactPhotoInBackground(phone: String, bytes: ByteArray) {
        val token = AppConfig.currentCloudSessionToken()
        if (token.isBlank() || bytes.isEmpty()) return
        try {
            val payload = JSONObject().apply {
                put("phone", PhoneNumberNormalizer.normalize(phone))
                put("photoBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            }
            val answer = AppConfig.executeBackendRequest(
                url = "${AppConfig.cloudApiUrl}?action=upload_contact_photo",
                method = "POST",
                headers = mapOf(
                    "Content-Type" to "application/json; charset=UTF-8",
                    "Authorization" to "Bearer $token",
                ),
                body = payload.toString(),
            )
            if (answer.code != 200) SafeLog.w(TAG, "The contact picture upload was refused (${answer.code})")
        } catch (e: Exception) {
            SafeLog.w(TAG, "The contact picture could not be uploaded", e)
        }
    }

    /**
     * Deletes the file for every candidate key and the person-key file, then clears memory and
     * both looks under every spelling; true unless something throws.
     */
    fun deleteContactPhoto(context: Context, phone: String): Boolean {
        return try {
            val photosDir = File(context.filesDir, CONTACT_PHOTOS_DIR)
            
            val candidates = getCandidateKeys(phone)
            val key = personKey(phone)
            if (photosDir.exists()) {
                candidates.forEach { candidate ->
                    val file = File(photosDir, "$candidate.jpg")
                    if (file.exists()) {
                        file.delete()
                    }
                }
                val keyFile = File(photosDir, "$key.jpg")
                if (keyFile.exists()) {
                    keyFile.delete()
                }
            }

            // Remove from memory
            photoMemory.forget(key)
            forgetBothLooks(key)
            for (spelling in photoSpellings(phone, key)) {
                forgetBothLooks(personKey(spelling))
            }
            publishOnMainThread {
                photoUpdateVersion.longValue = photoUpdateVersion.longValue + 1L
            }
            true
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to delete a contact picture", e)
            false
        }
    }

    /**
     * A contact's picture in the current look: from the cache, from app storage,
     * or from the phonebook, in that order.
     */
    suspend fun getContactPhotoBitmap(context: Context, phone: String): Bitmap? =
        getContactPhotoBitmap(context, phone, consoleLook = consoleLookOn())

    /**
     * Takes the look explicitly, so a caller that captured it earlier gets a picture made and
     * cached for that look.
     */
    internal suspend fun getContactPhotoBitmap(
        context: Context, phone: String, consoleLook: Boolean,
    ): Bitmap? {
        if (phone.isBlank()) return null
        val key = personKey(phone)
        photoCache.get(lookKey(key, consoleLook))?.let { return it }
        // Check cache for any alternative candidate keys
        for (candidate in getCandidateKeys(phone)) {
            photoCache.get(lookKey(personKey(candidate), consoleLook))?.let { return it }
        }
        // A picture saved under any spelling of this number belongs to the person.
        getExistingContactPhotoFile(context, phone)?.let {
            // The decoded picture is cached under this person's key, not under the spelling the
            // file was found under.
            return decodeStoredPicture(it, key, consoleLook)
        }
        // Not in app storage: ask the phonebook.
        return readPhonebookPicture(context, phone, key, consoleLook)
    }

    /** Decodes a picture saved in app storage, sampled down and in the given look,
        and caches it. */
    private suspend fun decodeStoredPicture(
        file: File, key: String, consoleLook: Boolean
    ): Bitmap? {
        return runCatching {
            // The bounds pass reads only the header; the real decode then samples down by
            // ProfilePhotoDecodeRules.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (!ProfilePhotoDecodeRules.isDecodable(bounds.outWidth, bounds.outHeight)) {
                SafeLog.w(TAG, "A stored contact picture could not be read")
                return@runCatching null
            }
            val options = BitmapFactory.Options().apply {
                inSampleSize = ProfilePhotoDecodeRules.sampleSizeFor(
                    bounds.outWidth, bounds.outHeight,
                )
                // 16-bit colour takes half the memory of ARGB_8888.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
                ?: return@runCatching null
            // Cached only under the look it was made for.
            val shown = pictureForLook(bitmap, consoleLook)
            photoCache.put(lookKey(key, consoleLook), shown)
            shown
        }.onFailure {
            SafeLog.w(TAG, "A stored contact picture could not be read", it)
        }.getOrNull()
    }

    private suspend fun readPhonebookPicture(
        context: Context, phone: String, key: String, consoleLook: Boolean,
    ): Bitmap? {
        // Lookup contact ID and photo URI columns
        return runCatching {
            val lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phone),
            )
            val projection = arrayOf(
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.PHOTO_URI,
            )
            var contactId: Long? = null
            var photoUriStr: String? = null
            // Only the first matching row is read; columns 0 and 1 follow the projection order.
            context.contentResolver.query(lookupUri, projection, null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        contactId = cursor.getLong(0)
                        photoUriStr = cursor.getString(1)
                    }
                }
            // Prefer the provider's own thumbnail; otherwise decode the full picture sampled down.
            loadSmallContactPicture(
                context,
                photoUriStr,
                contactId,
                512,
            )?.let { thumbnail ->
                val shown = pictureForLook(thumbnail, consoleLook)
                photoCache.put(lookKey(key, consoleLook), shown)
                return shown
            }
            // Without a thumbnail the photo URI is decoded from its stream; the contact id is the
            // last resort.
            if (!photoUriStr.isNullOrBlank()) {
                val uri = Uri.parse(photoUriStr)
                // A function is passed instead of a stream because decodeRemotePicture reads the
                // source twice.
                return decodeRemotePicture({
                    context.contentResolver.openInputStream(uri)
                }, key, consoleLook)
            }
            contactId?.let {
                val uri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, it,
                )
                return decodeRemotePicture({
                    // false asks for the ordinary-size photo rather than the high-resolution one.
                    ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri, false)
                }, key, consoleLook)
            }
            // No row, no photo URI and no id give null.
            null
        }.onFailure {
            SafeLog.w(TAG, "The picture of a contact could not be read", it)
        }.getOrNull()
    }

    /**
     * Only the authority is compared, ignoring case, so any URI served by the contacts provider
     * qualifies.
     */
    private fun comesFromPhonebook(uri: Uri): Boolean =
        uri.authority?.equals("com.android.contacts", ignoreCase = true) == true

    /** The provider's own thumbnail of [uri], or null below Android Q, for a
        non-positive size, or when it cannot be read. */
    private fun loadSmallPicture(context: Context, uri: Uri, edge: Int): Bitmap? {
        // ContentResolver.loadThumbnail exists only from Android Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        if (edge <= 0) return null
        return runCatching {
            val bitmap = context.contentResolver.loadThumbnail(uri, Size(edge, edge), null)
            // A bitmap rejected by the size rule is recycled here, since no caller receives it.
            if (ProfilePhotoDecodeRules.isDecodable(bitmap.width, bitmap.height)) {
                bitmap
            } else {
                bitmap.recycle()
                null
            }
        }.onFailure {
            SafeLog.w(TAG, "A contact picture could not be read as a small picture", it)
        }.getOrNull()
    }

    /** A small picture of a contact, by its photo uri first and by its contact id otherwise. */
    private fun loadSmallContactPicture(
        context: Context, photoUriText: String?, contactId: Long?, size: Int,
    ): Bitmap? {
        // The photo URI is tried before the contact id; either may be missing.
        if (!photoUriText.isNullOrBlank()) {
            loadSmallPicture(context, Uri.parse(photoUriText), size)?.let { return it }
        }
        if (contactId != null) {
            val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
            loadSmallPicture(context, uri, size)?.let { return it }
        }
        return null
    }

    private fun compressPicture(picture: Bitmap, maxDimension: Int, quality: Int): ByteArray {
        // E.g. 2000 by 1500 with 1080 gives min(0.54, 0.72) = 0.54 and 1080 by 810; 600 by 300
        // gives 1.8, capped at 1, so it is kept as is.
        val scale = minOf(
            maxDimension.toFloat() / picture.width.toFloat(),
            maxDimension.toFloat() / picture.height.toFloat(),
        ).coerceAtMost(1f)
        // coerceAtLeast(1) keeps a very thin picture from shrinking to zero pixels.
        val targetWidth = (picture.width * scale).toInt().coerceAtLeast(1)
        val targetHeight = (picture.height * scale).toInt().coerceAtLeast(1)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(picture, targetWidth, targetHeight, true)
        } else picture
        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        // Both the scaled copy and the input are recycled, so callers must not use picture after
        // this call.
        if (scaled !== picture) scaled.recycle()
        picture.recycle()
        return baos.toByteArray()
    }

    /**
     * open is called twice, once for bounds and once for pixels, so it must return a fresh stream
     * each time.
     */
    private suspend fun decodeRemotePicture(
        open: () -> InputStream?,
        key: String,
        consoleLook: Boolean,
    ): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Throwable is caught, so even errors from the provider end in null.
        try {
            open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (e: Throwable) {
            SafeLog.w(TAG, "The picture of a contact could not be read", e)
            return null
        }
        if (!ProfilePhotoDecodeRules.isDecodable(bounds.outWidth, bounds.outHeight)) {
            SafeLog.w(TAG, "The picture of a contact could not be read")
            return null
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = ProfilePhotoDecodeRules.sampleSizeFor(
                bounds.outWidth, bounds.outHeight, 512,
            )
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return runCatching {
            // A null stream or a failed decode gives null without caching anything.
            open()?.use { stream ->
                BitmapFactory.decodeStream(stream, null, options)?.let { decoded ->
                    val shown = pictureForLook(decoded, consoleLook)
                    photoCache.put(lookKey(key, consoleLook), shown)
                    shown
                }
            }
        }.onFailure { SafeLog.w(TAG, "The picture of a contact could not be read", it) }.getOrNull()
    }

    /** A new bitmap with the hologram applied, or [source] itself when there is nothing to do
        or the filter fails. */
    fun applyHologramFilter(
        source: ImageBitmap,
        strength: Float = 1f,
    ): ImageBitmap {
        // Strength is clamped to 0..1, so 1.5 acts as 1 and zero or less returns source untouched.
        val amount = strength.coerceIn(0f, 1f)
        if (amount <= 0f) return source
        val w = source.width
        val h = source.height
        if (w <= 0 || h <= 0) return source
        return try {
            // Two buffers of w*h ints: a 320 by 320 picture needs two arrays of 102,400 ints,
            // about 400 KB each.
            val srcPixels = IntArray(w * h)
            source.readPixels(srcPixels)
            val dstPixels = IntArray(w * h)
            hologramPixels(srcPixels, dstPixels, w, h, amount)
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            out.setPixels(dstPixels, 0, w, 0, 0, w, h)
            // Recording the new bitmap lets isHologramImage recognise it later.
            markHologram(out)
            out.asImageBitmap()
        } catch (e: Throwable) {
            SafeLog.w(TAG, "A picture could not be turned into a hologram", e)
            source
        }
    }

    /**
     * Shrinks an image so its longest edge is at most [maxEdge] before a hologram pass.
     * Returns [source] when it cannot be read as a bitmap, is small enough, or cannot be shrunk.
     */
    fun prepareHologramSource(source: ImageBitmap, maxEdge: Int = 320): ImageBitmap {
        // asAndroidBitmap can throw for an image not backed by an Android bitmap; that case
        // returns source.
        val bitmap = runCatching { source.asAndroidBitmap() }.getOrNull()
        return bitmap?.let { downscaleForHologram(it, maxEdge) }?.asImageBitmap() ?: source
    }

    /** Whether this image was produced by the hologram filter. */
    fun isHologramImage(image: ImageBitmap): Boolean {
        val bitmap = runCatching { image.asAndroidBitmap() }.getOrNull() ?: return false
        // The map is shared between worker threads running the filter and callers asking about
        // images, so access is synchronized.
        return synchronized(hologramMarked) { hologramMarked.containsKey(bitmap) }
    }

    /**
     * The picture as the chosen look paints it: the hologram for the console look,
     * the source otherwise. The filter runs on a worker.
     */
    internal suspend fun pictureForLook(source: Bitmap, console: Boolean): Bitmap {
        // The plain look returns the same object, with no copy made.
        if (!console) return source
        // The pixel loop is CPU work, so it runs on Dispatchers.Default; a failed filter falls
        // back to the unfiltered source.
        return withContext(Dispatchers.Default) { makeHologramBitmap(source) ?: source }
    }

    /**
     * Applies the hologram when the console look is on and returns [source] unchanged
     * otherwise. May return null when the filter produced nothing new.
     */
    fun applyHologramToBitmap(source: Bitmap, strength: Float = 1f): Bitmap? =
        if (consoleLookOn()) makeHologramBitmap(source, strength) else source

    /** The filtered bitmap, or null when the source is recycled, empty, or the filter
     * produced nothing new. */
    fun makeHologramBitmap(source: Bitmap, strength: Float = 1f): Bitmap? {
        if (source.isRecycled) return null
        // Pictures over 320 pixels on their long edge are shrunk first, bounding the cost of the
        // pixel loop.
        val shrunk = downscaleForHologram(source, maxEdge = 320) ?: return null
        if (shrunk.width <= 0 || shrunk.height <= 0) return null
        return try {
            val image = applyHologramFilter(shrunk.asImageBitmap(), strength)
            val result = image.asAndroidBitmap()
            // applyHologramFilter hands back its input when it did nothing, so identity with
            // shrunk means no new picture and null is returned.
            if (result !== shrunk) result else null
        } catch (e: Throwable) {
            SafeLog.w(TAG, "A picture could not be turned into a hologram", e)
            null
        } finally {
            // Only a scaled copy made here is recycled; the caller's bitmap is kept.
            if (shrunk !== source && !shrunk.isRecycled) shrunk.recycle()
        }
    }

    /**
     * E.g. 1000 by 500 with maxEdge 320 gives factor 0.32 and 320 by 160; a zero-sized bitmap
     * gives null.
     */
    private fun downscaleForHologram(source: Bitmap, maxEdge: Int): Bitmap? {
        val edge = maxOf(source.width, source.height)
        if (edge <= 0) return null
        // Already small enough: the same object is returned, which makeHologramBitmap relies on to
        // avoid recycling the caller's bitmap.
        if (edge <= maxEdge) return source
        val factor = maxEdge.toFloat() / edge
        val w = (source.width * factor).toInt().coerceAtLeast(1)
        val h = (source.height * factor).toInt().coerceAtLeast(1)
        return try {
            Bitmap.createScaledBitmap(source, w, h, true)
        } catch (e: Throwable) {
            SafeLog.w(TAG, "A picture could not be turned down", e)
            null
        }
    }

    // Bitmaps made by the filter, held weakly so they can still be collected.
    private val hologramMarked = WeakHashMap<Bitmap, Boolean>()

    private fun markHologram(bitmap: Bitmap) {
        synchronized(hologramMarked) { hologramMarked[bitmap] = true }
    }

    /**
     * Channels on a 0 to 255 scale; the glow colour is blended in where a pixel is darker than its
     * brightest neighbour.
     */
    private const val HOLOGRAM_GLOW_RED = 42f
    private const val HOLOGRAM_GLOW_GREEN = 212f
    private const val HOLOGRAM_GLOW_BLUE = 255f

    /**
     * The edge colour is blended in at strong luminance changes; with the gain, an edge value of
     * about 0.42 or more is fully edge-coloured, since 0.42 times 2.4 is about 1.
     */
    private const val HOLOGRAM_EDGE_RED = 214f
    private const val HOLOGRAM_EDGE_GREEN = 251f
    private const val HOLOGRAM_EDGE_BLUE = 255f
    private const val HOLOGRAM_EDGE_GAIN = 2.4f

    private fun hologramPixels(
        src: IntArray,
        dst: IntArray,
        w: Int,
        h: Int,
        strength: Float,
    ) {
        // Luminance is computed once for all pixels, because every pixel reads its four
        // neighbours' values.
        val luminance = FloatArray(w * h) { index -> BitmapLuminanceHelper.luminanceOf(src[index]) }
        // E.g. a 320 by 240 picture fades 28.8 pixels at each side and over the lowest 72 rows.
        val fadeWidth = (minOf(w, h) * 0.12f).coerceAtLeast(2f)
        val fadeHeight = (h * 0.3f).coerceAtLeast(1f)
        for (y in 0 until h) {
            val rowOffset = y * w
            // scan swings between 0.74 and 1.0 from row to row, giving horizontal bands; row 0
            // gives 0.87.
            val scan = 0.74f + 0.26f * (0.5f + 0.5f * sin(y * 0.9f))
            for (x in 0 until w) {
                val index = rowOffset + x
                val source = src[index]
                val alpha = source ushr 24 and 0xff
                val red = source shr 16 and 0xff
                val green = source shr 8 and 0xff
                val blue = source and 0xff
                val lum = luminance[index]
                // At the borders a missing neighbour is replaced by the pixel itself, so indices
                // never leave the array and the edge term there is one-sided.
                val left = luminance[index - if (x > 0) 1 else 0]
                val right = luminance[index + if (x < w - 1) 1 else 0]
                val up = luminance[index - if (y > 0) w else 0]
                val down = luminance[index + if (y < h - 1) w else 0]
                val horizontalEdge = abs(right - left)
                val verticalEdge = abs(down - up)
                // Vertical changes weigh 1.2 times as much as horizontal ones, and the sum is
                // clamped to 1.
                val edge = (horizontalEdge + 1.2f * verticalEdge).coerceIn(0f, 1f)
                // How far the brightest neighbour exceeds this pixel; zero when the pixel is the
                // brightest.
                val valley = (maxOf(max(left, right), max(up, down)) - lum).coerceIn(0f, 1f)

                val darkRed: Float
                val darkGreen: Float
                val darkBlue: Float
                // Two linear ramps that meet at 0.45: luminance 0 maps to (5,18,31), 0.45 to
                // (10,111,168) and 1 to (0,229,255); e.g. 0.9 gives about (1.8, 207.5, 239.2). The
                // original colour only enters through luminance.
                if (lum < 0.45f) {
                    val t = lum / 0.45f
                    darkRed = 5f + 5f * t
                    darkGreen = 18f + 93f * t
                    darkBlue = 31f + 137f * t
                } else {
                    val t = (lum - 0.45f) / 0.55f
                    darkRed = 10f + -10f * t
                    darkGreen = 111f + 118f * t
                    darkBlue = 168f + 87f * t
                }

                var r = darkRed * scan
                var g = darkGreen * scan
                var b = darkBlue * scan

                // Only pixels where both x and y are multiples of 4 are brightened, one pixel in
                // sixteen, forming a dot grid.
                val isScanline = (x % 4 == 0) && (y % 4 == 0)
                if (isScanline) {
                    r *= 1.08f
                    g *= 1.08f
                    b *= 1.08f
                }

                // The glow moves a colour at most half the way toward the glow colour.
                val glowAmount = (valley * 1.1f).coerceIn(0f, 1f) * 0.5f
                r += (HOLOGRAM_GLOW_RED - r) * glowAmount
                g += (HOLOGRAM_GLOW_GREEN - g) * glowAmount
                b += (HOLOGRAM_GLOW_BLUE - b) * glowAmount

                val edgeAmount = (edge * HOLOGRAM_EDGE_GAIN).coerceIn(0f, 1f)
                r += (HOLOGRAM_EDGE_RED - r) * edgeAmount
                g += (HOLOGRAM_EDGE_GREEN - g) * edgeAmount
                b += (HOLOGRAM_EDGE_BLUE - b) * edgeAmount

                // The distance to the nearest border fades all four sides, so every border pixel
                // becomes fully transparent; the bottom term also fades the lowest 30 percent,
                // e.g. 39 rows above the bottom with a 72-row fade keeps about 0.54 of the alpha.
                val fadeEdge = minOf(
                    x, w - 1 - x, y, h - 1 - y
                ).toFloat()
                val fade = (
                    (fadeEdge / fadeWidth).coerceIn(0f, 1f) *
                    ((h - 1 - y).toFloat() / fadeHeight).coerceIn(0f, 1f)
                )
                val outAlpha = (alpha / 255f) * fade
                // strength blends each channel from the original colour toward the hologram
                // colour, while alpha is faded in full regardless.
                dst[index] = packArgb(
                    red + (r - red) * strength,
                    green + (g - green) * strength,
                    blue + (b - blue) * strength,
                    outAlpha,
                )
            }
        }
    }

    /**
     * Each channel is truncated and clamped, so the 1.08 boost overshooting 255 cannot spill into
     * the next byte; e.g. alpha 0.5 packs as 127.
     */
    private fun packArgb(r: Float, g: Float, b: Float, a: Float): Int =
        ((a * 255f).toInt().coerceIn(0, 255) shl 24) or
            (r.toInt().coerceIn(0, 255) shl 16) or
            (g.toInt().coerceIn(0, 255) shl 8) or
            b.toInt().coerceIn(0, 255)
}
