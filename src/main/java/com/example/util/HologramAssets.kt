/*
 * Loads two bundled hologram assets, an animated loop and a still bitmap, and caches each for the
 * life of the process. Both suspend accessors first check volatile fields without locking. On a
 * miss they take one shared mutex, check again, and decode on Dispatchers.IO. They then record
 * that a lookup happened, so a null result is returned at once later. read prefers an animated
 * WebP on API 28 and up and falls back to a GIF decoded through Movie. readStill shrinks the still
 * so its longest side fits MAX_LOOP_EDGE_PX.
 */
package com.example.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Movie
import android.os.Build
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object HologramAssets {
    private const val TAG = "HologramAssets"

    const val MAX_LOOP_EDGE_PX = 720

    /**
     * One mutex guards both assets, so a loop decode and a still decode never run at the same
     * time.
     */
    private val lock = Mutex()
    /**
     * Set after the first attempt whether or not it found anything, which makes a failure
     * permanent.
     */
    @Volatile private var looked = false
    @Volatile private var loop: HologramLoop? = null
    @Volatile private var stillLooked = false
    @Volatile private var still: Bitmap? = null

    // Reads the loop once; a failed lookup is remembered and not retried.
    suspend fun loop(context: Context): HologramLoop? {
        loop?.let { return it }
        if (looked) return null
        return lock.withLock {
            // Checked again under the lock because another coroutine may have finished loading
            // while this one waited.
            loop?.let { return@withLock it }
            val found = withContext(Dispatchers.IO) { read(context) }
            looked = true
            if (found != null) loop = found
            found
        }
    }

    // Reads the still once; a failed lookup is remembered and not retried.
    suspend fun still(context: Context): Bitmap? {
        still?.let { return it }
        if (stillLooked) return null
        return lock.withLock {
            still?.let { return@withLock it }
            val found = withContext(Dispatchers.IO) { readStill(context) }
            stillLooked = true
            if (found != null) still = found
            found
        }
    }

    internal fun read(context: Context): HologramLoop? {
        val app = context.applicationContext

        // The policy is told whether the platform is API 28 or newer. The version is tested again
        // below before the WebP reader is called. If that reader returns null, control falls
        // through to the GIF.
        val asset = HologramLoopAssetPolicy.preferredLoopAsset(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && asset == HologramLoopAssetPolicy.LoopAsset.ANIMATED_WEBP) {
            HologramWebpReader.read(app, HologramLoopAssetPolicy.assetName(asset))?.let { return it }
        }

        return readLoopOfFrames(app, "hologram/holo_face_loop.gif")
    }

    private fun readLoopOfFrames(context: Context, name: String): HologramLoop? =
        try {
            context.applicationContext.assets.open(name).use { stream ->
                val movie = Movie.decodeStream(stream)
                // A movie with no size or no duration cannot be animated, so it counts as a failed
                // read.
                if (movie == null || movie.width() <= 0 || movie.height() <= 0 || movie.duration() <= 0) {
                    null
                } else {
                    HologramMovieLoop(movie)
                }
            }
        } catch (t: Throwable) {
            // Any failure, including a missing asset, is logged and turned into null rather than
            // thrown.
            SafeLog.w(TAG, "The owner's hologram could not be read", t)
            null
        }

    internal fun readStill(context: Context): Bitmap? =
        try {
            context.applicationContext.assets.open("hologram/holo_face_still.webp").use { stream ->
                val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
                // This return leaves readStill, but use still closes the stream.
                val decoded = BitmapFactory.decodeStream(stream, null, options) ?: return null
                val edge = max(decoded.width, decoded.height)
                if (edge <= MAX_LOOP_EDGE_PX) decoded
                else {
                    // Example: a 1440×960 image gives a ratio of 0.5 and is scaled to 720×480.
                    val ratio = MAX_LOOP_EDGE_PX.toFloat() / edge
                    val shrunk = Bitmap.createScaledBitmap(
                        decoded,
                        (decoded.width * ratio).toInt().coerceAtLeast(1),
                        (decoded.height * ratio).toInt().coerceAtLeast(1),
                        true,
                    )
                    // createScaledBitmap can return the same instance, so the source is recycled
                    // only when a new bitmap was made.
                    if (shrunk != decoded) decoded.recycle()
                    shrunk
                }
            }
        } catch (t: Throwable) {
            SafeLog.w(TAG, "The owner's hologram still could not be read", t)
            null
        }
}
