/*
 * Wraps a drawable that animates itself as a HologramLoop. The drawable's invalidations bump an
 * int state that observers read as tick, and its frame runnables are posted to a main-thread
 * Handler under one shared token. start and stop share a locked counter, so only the first start
 * and the last matching stop touch the Animatable. The constructor installs the callback before
 * any start, and draw centres and scales the drawable uniformly into the target.
 */
package com.example.util

import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.graphics.withSave
import kotlin.math.min

/**
 * A loop backed by a [Drawable] that animates itself, such as the animated WebP
 * read by [HologramWebpReader].
 *
 * [start] and [stop] are counted rather than idempotent: the drawable is only
 * stopped once every caller that started it has stopped it again.
 */
class HologramDrawableLoop(private val drawable: Drawable) : HologramLoop {

    /**
     * Read live from the drawable; a drawable with no intrinsic size reports -1, and draw then
     * returns at once.
     */
    override val width: Int get() = drawable.intrinsicWidth
    override val height: Int get() = drawable.intrinsicHeight
    override val movesItself: Boolean get() = true

    // Counts the drawable's invalidations, so observers see every new frame.
    private val frame = mutableIntStateOf(0)
    override val tick: State<Int> get() = frame

    // Frame callbacks run on the main thread, tagged with [token] so that
    // [stop] can remove all of them at once.
    private val handler = Handler(Looper.getMainLooper())
    private val token = Any()
    /**
     * Holds the runnables scheduled and not yet unscheduled, kept in step with the handler posts
     * under its own monitor.
     */
    private val waiting = HashSet<Runnable>()

    // Guards the count of callers that have started the loop.
    private val lock = Any()
    /**
     * The number of start calls not yet matched by a stop; stop ignores calls at zero, so this
     * never goes negative.
     */
    private var wearers = 0

    // A Drawable only keeps a weak reference to its callback, so it is held here too.
    private val callback = object : Drawable.Callback {
        override fun invalidateDrawable(who: Drawable) {
            // Each invalidate moves tick on by one, for example 3 to 4, so anything reading tick
            // is told a new frame exists.
            frame.intValue = frame.intValue + 1
        }

        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
            synchronized(waiting) { waiting.add(what) }
            // The time is on the uptime clock that Drawable.Callback uses, and the token lets stop
            // drop every post at once.
            handler.postAtTime(what, token, `when`)
        }

        override fun unscheduleDrawable(who: Drawable, what: Runnable) {
            synchronized(waiting) { waiting.remove(what) }
            // Removes every pending post of this runnable, whatever its token.
            handler.removeCallbacks(what)
        }
    }

    init {
        // Draw at the drawable's own size, when it reports one.
        val w = drawable.intrinsicWidth
        val h = drawable.intrinsicHeight
        if (w > 0 && h > 0) {
            // Without an intrinsic size the bounds are left as they were.
            drawable.setBounds(0, 0, w, h)
        }

        // Until this is set, the drawable's invalidate and schedule requests reach nothing and
        // tick never moves.
        drawable.callback = callback
    }

    override fun start() {
        // Only the first caller sets the drawable going.
        val wanted = synchronized(lock) { ++wearers == 1 }
        if (!wanted) return
        val d = drawable
        if (d is Animatable) {
            try {
                // The drawable is made visible without restarting, then started; a failure is only
                // logged, and the count stays raised so a later stop still balances.
                d.setVisible(true, false)
                d.start()
            } catch (throwable: Throwable) {
                SafeLog.w(TAG, "The hologram could not be set moving", throwable)
            }
        }
    }

    override fun stop() {
        // Only the last caller to leave stops the drawable.
        val wasWatched = synchronized(lock) {
            if (wearers > 0) {
                --wearers
                // With two starts, the first stop goes 2 to 1 and returns false; the next goes 1
                // to 0 and returns true.
                wearers == 0
            } else {
                false
            }
        }
        if (!wasWatched) return
        val d = drawable
        if (d is Animatable) {
            try {
                d.stop()
            } catch (throwable: Throwable) {
                SafeLog.w(TAG, "The hologram could not be stilled", throwable)
            }
        }
        // Drop any frame callbacks the drawable still had scheduled.
        handler.removeCallbacksAndMessages(token)
        synchronized(waiting) { waiting.clear() }
    }

    override fun draw(canvas: Canvas, elapsedMillis: Long, targetWidth: Int, targetHeight: Int) {
        if (width <= 0 || height <= 0) return
        // A 360 by 640 drawable in 720 by 720 gives min(2, 1.125) = 1.125, so dx = (720 − 405) / 2
        // = 157.5 and dy = 0.
        val scale = min(targetWidth / width.toFloat(), targetHeight / height.toFloat())
        // Zero or negative when the target has no area.
        if (scale <= 0f) return
        val dx = (targetWidth - width * scale) / 2f
        val dy = (targetHeight - height * scale) / 2f

        canvas.withSave {
            try {
                // The drawable keeps its own time, so `elapsedMillis` is not used.
                canvas.translate(dx, dy)
                canvas.scale(scale, scale)
                drawable.draw(canvas)
            } catch (throwable: Throwable) {
                SafeLog.w(TAG, "A frame of the hologram could not be drawn", throwable)
            }
        }
    }

    private companion object {
        private const val TAG = "HologramLoop"
    }
}
