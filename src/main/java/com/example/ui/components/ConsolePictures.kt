/*
 * Decodes a bundled picture once, crops it to a fractional region and keeps the crop for reuse.
 * The head function checks the volatile field and then checks it again under a mutex before
 * decoding on the IO dispatcher, so callers arriving together decode at most once. The decode and
 * cutToTheHead functions each log a failure and return null. A null result is never stored, so a
 * later call tries again.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.example.R
import com.example.util.SafeLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The console's own face, ready to draw, kept around once it has been read.
 *
 * The face is decoded once, off the interface thread, and every later request
 * takes the result straight from here.
 */
object ConsolePictures {

    private const val TAG = "ConsolePictures"

    /** The console's head, cut from the full picture. Read once, then shared. */
    @Volatile
    private var head: ImageBitmap? = null

    private val lock = Mutex()

    /**
     * The console's head, decoded and cut out, ready to draw.
     *
     * Decoding and cutting run on the IO dispatcher, at most once at a time; a
     * successful result is kept for every later call.
     *
     * Null when reading it or cutting it out fails.
     */
    suspend fun head(context: Context): ImageBitmap? {
        // This fast path takes no lock, and @Volatile makes a value stored on another thread
        // visible here.
        head?.let { return it }
        return lock.withLock {
            // A caller that waited on the lock while another caller decoded gets that result here
            // instead of decoding again.
            head ?: withContext(Dispatchers.IO) {
                decode(context, R.drawable.trx_hologram_face_base)?.let { cutToTheHead(it) }
            }?.also { head = it }
        }
    }

    /**
     * Reads a picture that came with the app, and turns it into something that can
     * be drawn.
     */
    internal fun decode(context: Context, picture: Int): ImageBitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                // Full colour with alpha.
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // A null from decodeResource passes through as null without a log entry.
            BitmapFactory.decodeResource(context.applicationContext.resources, picture, options)
                ?.asImageBitmap()
        } catch (error: Throwable) {
            SafeLog.w(TAG, "The console's own picture could not be read", error)
            null
        }
    }

    /**
     * Keeps only the head part of the picture.
     *
     * The cut is made from fractions of the real size, so it follows the file
     * itself rather than fixed pixel numbers.
     *
     * Returns null if the picture is too small to cut, or if cutting fails.
     */
    internal fun cutToTheHead(source: ImageBitmap): ImageBitmap? {
        val full = source.asAndroidBitmap()
        val width = full.width
        val height = full.height
        // A side of one pixel or less cannot hold a crop at least one pixel wide and tall after
        // the clamping below.
        if (width <= 1 || height <= 1) return null

        // Where the head sits, as fractions of the real size.
        val faceStarts = 0.05f
        val bodyStarts = 0.85f
        val edgeOfTheFrame = 0.22f

        // For a 200×100 picture, faceTop is 5, bodyTop is 85, faceLeft is 44 and faceRight is 156,
        // which gives a 112×80 crop.
        val faceTop = (height * faceStarts).toInt().coerceIn(0, height - 1)
        // Lower bounds of faceTop + 1 and faceLeft + 1 keep the crop at least one pixel in each
        // direction. Upper bounds keep it inside the source.
        val bodyTop = (height * bodyStarts).toInt().coerceIn(faceTop + 1, height)
        val faceLeft = (width * edgeOfTheFrame).toInt().coerceIn(0, width - 1)
        val faceRight = (width * 0.78f).toInt().coerceIn(faceLeft + 1, width)

        return try {
            // createBitmap throws if the region is empty or falls outside the source, and the
            // catch turns that into null.
            val head = Bitmap.createBitmap(
                full,
                faceLeft,
                faceTop,
                faceRight - faceLeft,
                bodyTop - faceTop,
            )
            head.asImageBitmap()
        } catch (error: Throwable) {
            SafeLog.w(TAG, "The console's own head could not be cut", error)
            null
        }
    }
}
