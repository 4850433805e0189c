/*
 * Plays a Movie by time. draw maps the caller's elapsed milliseconds into the movie's cycle, sets
 * that time and draws the frame scaled to fit. Because movesItself is false, start and stop do
 * nothing and tick stays at 0. Frames advance only as the caller passes larger elapsed times.
 */
package com.example.util

import android.graphics.Canvas
import android.graphics.Movie
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.graphics.withSave
import kotlin.math.min

/**
 * A loop played through the platform [Movie], as used for the GIF. The frame
 * shown is picked from the elapsed time handed to [draw].
 */
class HologramMovieLoop(private val movie: Movie) : HologramLoop {

    override val width: Int get() = naturalWidth
    override val height: Int get() = naturalHeight
    override val movesItself: Boolean get() = false

    // Never changes: the frame is chosen by the caller's elapsed time.
    private val still = mutableIntStateOf(0)
    override val tick: State<Int> get() = still

    /**
     * Size and duration are read once, when the loop is built; the width and height getters return
     * these.
     */
    private val naturalWidth = movie.width()
    private val naturalHeight = movie.height()
    /**
     * May be zero when the movie reports no duration.
     */
    private val duration: Int = movie.duration()

    // Nothing to start or stop: [draw] picks the frame itself.
    override fun start() {}
    override fun stop() {}

    override fun draw(canvas: Canvas, elapsedMillis: Long, targetWidth: Int, targetHeight: Int) {
        if (naturalWidth <= 0 || naturalHeight <= 0) return
        val scale = min(
            targetWidth / naturalWidth.toFloat(),
            targetHeight / naturalHeight.toFloat(),
        )
        if (scale <= 0f) return

        // Position within the cycle; a movie without a duration stays on its first frame.
        val time = if (duration > 0) (elapsedMillis % duration).toInt() else 0
        val dx = (targetWidth - naturalWidth * scale) / 2f
        // The space left after scaling is split evenly on both sides.
        val dy = (targetHeight - naturalHeight * scale) / 2f

        canvas.withSave {
            try {
                canvas.translate(dx, dy)
                canvas.scale(scale, scale)
                // The movie's current time is shared state, so setting it and
                // drawing must not interleave between callers.
                synchronized(movie) {
                    movie.setTime(time)
                    // Drawn at the origin because the translate and scale above already place it.
                    movie.draw(canvas, 0f, 0f)
                }
            } catch (throwable: Throwable) {
                SafeLog.w(TAG, "A frame of the hologram could not be drawn", throwable)
            }
        }
    }

    private companion object {
        private const val TAG = "HologramLoop"
    }
}
