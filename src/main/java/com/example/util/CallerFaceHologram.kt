/*
 * Turns a phone number into a rendered face bitmap: floatingFace trims the number, rejects text
 * with fewer than seven digits, resolves a picture URI, then hands it to FaceHologramRenderer at
 * 512 pixels. addressFor caches each lookup by trimmed number and version in a map shared by all
 * callers. findAddress tries the uploaded caller photo, then the saved contact photo file, then
 * the phone book, on the IO dispatcher. forgetEveryAddress empties the cache.
 */
package com.example.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds a caller's picture by phone number and renders it as a floating face.
 */
object CallerFaceHologram {

    /** A looked-up picture, reused while its version still matches. */
    private class Address(val version: Long, val uri: Uri?)

    /**
     * Misses are stored too, with a null URI, so a number without a picture is not searched again
     * while its version is unchanged.
     */
    private val addresses = ConcurrentHashMap<String, Address>()

    /**
     * The face rendered from the caller's picture, or null when the number
     * is not a phone number or no picture is found.
     */
    suspend fun floatingFace(context: Context, number: String, version: Long): Bitmap? {
        val key = number.trim().takeIf(::carriesANumber) ?: return null
        val uri = addressFor(context, key, version) ?: return null
        return FaceHologramRenderer.renderOverPhoto(context, uri, FACE_EDGE_PX)
    }

    private suspend fun addressFor(context: Context, number: String, version: Long): Uri? {
        // A different version skips the cached entry. For example, an entry stored with version 3
        // and asked for with version 4 is looked up again and replaced.
        addresses[number]?.takeIf { it.version == version }?.let { return it.uri }
        val uri = withContext(Dispatchers.IO) { findAddress(context, number) }
        // Two calls that miss at the same time both run the lookup, and the later write replaces
        // the earlier one.
        addresses[number] = Address(version, uri)
        return uri
    }

    /**
     * The picture for a caller: the uploaded caller photo first, then the
     * saved contact photo file, then the phone book's photo.
     */
    internal fun findAddress(context: Context, number: String): Uri? {
        val app = context.applicationContext
        // runCatching is inline, so the return inside it leaves findAddress. A thrown error is
        // logged and the next source is tried.
        runCatching {
            val photo = CallerPhotoUploadHelper.photoPathFor(app, number)
            // A zero-length file counts as no picture.
            if (photo.exists() && photo.length() > 0) return Uri.fromFile(photo)
        }.onFailure { SafeLog.w(TAG, "The picture of this caller could not be looked for", it) }
        runCatching {
            ProfilePhotoHelper.getExistingContactPhotoFile(app, number)
                ?.takeIf { it.exists() && it.length() > 0 }
                ?.let { return Uri.fromFile(it) }
        }.onFailure { SafeLog.w(TAG, "The picture of this caller could not be looked for", it) }
        return phoneBookPicture(app, number)
    }

    private fun phoneBookPicture(context: Context, number: String): Uri? {
        return runCatching {
            val lookup = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            )
            val cursor = context.contentResolver.query(
                lookup,
                arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_URI),
                null,
                null,
                null
            )
            cursor?.use { c ->
                if (!c.moveToFirst()) return@use null
                // Index 1 is PHOTO_URI, following the order of the projection.
                val raw = c.getString(1)
                if (raw.isNullOrBlank()) return@use null
                Uri.parse(raw)
            }
        }.onFailure { SafeLog.w(TAG, "The picture of this caller could not be read", it) }
            .getOrNull()
    }

    /** A string with fewer than [MIN_DIGITS] digits in it is not a phone number. */
    private fun carriesANumber(text: String): Boolean =
        text.count(Char::isDigit) >= MIN_DIGITS

    /** Edge length in pixels the face is rendered at. */
    const val FACE_EDGE_PX = 512

    /** Fewest digits a string needs to count as a phone number. */
    private const val MIN_DIGITS = 7

    /**
     * After this, every number is looked up again whatever version it is asked with.
     */
    internal fun forgetEveryAddress() {
        addresses.clear()
    }

    private const val TAG = "CallerFaceHologram"
}
