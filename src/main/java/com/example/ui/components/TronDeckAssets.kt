/*
 * Computes the geometry and gradient paints for a perspective-grid backdrop: colour washes, a
 * horizon glow and band, floor grid rows, spokes running from a vanishing point, bloom rays, scan
 * lines and a sweeping band. prepare must run first with the view size and density. It derives the
 * horizon, depth and band height, rebuilds every shader and the static scan lines, and does
 * nothing when the inputs are unchanged. The update methods then run per frame with an animation
 * value. Each writes line endpoints as groups of four floats into preallocated arrays and records
 * how many lines are valid, so the drawing code reads each buffer with its count and nothing is
 * allocated.
 */
package com.example.ui.components

import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import com.example.ui.theme.TronCyanBright
import com.example.ui.theme.TronGlowCyan
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronGridLine
import com.example.ui.theme.TronHotWhite
import com.example.ui.theme.TronMagenta
import com.example.ui.theme.TronMagentaWash
import com.example.ui.theme.TronOrange
import com.example.ui.theme.TronRedWash
import com.example.ui.theme.TronStreakBright
import com.example.ui.theme.TronStreakSoft
import com.example.ui.theme.TronVioletBright
import com.example.ui.theme.TronVioletHaze
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Builds Tron-style background geometry and shaders on the CPU.
 *
 * Shaders and static geometry are rebuilt only when dimensions or density
 * change.
 */
internal class TronDeckAssets {

    // ---- dimensions ----

    var width = 0f
        private set
    var height = 0f
        private set
    /**
     * Starts at 1 and, together with width and height, forms the key that prepare compares to
     * decide whether to rebuild.
     */
    var density = 1f
        private set
    /**
     * Set by prepare to 75.5% of the height, and vanishingY equals it; depth is the floor span
     * below it, e.g. height 1000 gives horizon 755 and depth 245.
     */
    var horizon = 0f
        private set
    var vanishingX = 0f
        private set
    var vanishingY = 0f
        private set
    var depth = 0f
        private set
    /**
     * 18% of the height, the thickness of the band that updateBand fills; prepare overwrites it on
     * every rebuild.
     */
    var bandHeight = 0f

    // ---- reusable matrices (avoid allocation per frame) ----

    val matrix = Matrix()
    val bandMatrix = Matrix()
    val parallaxMatrix = Matrix()

    // ---- static paints (shaders set once) ----

    val redWashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val magentaWashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val violetWashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val horizonGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val horizonBandPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val horizonLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val parallaxHazePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val gridRowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Each holds left, top, right and bottom of a gradient circle's bounding box, clipped to the
     * screen by washRect.
     */
    val redWashRect = FloatArray(4)
    val magentaWashRect = FloatArray(4)
    val violetWashRect = FloatArray(4)
    val horizonGlowRect = FloatArray(4)
    /**
     * Index s pairs with spokeBuffers[s] and spokeCounts[s]; prepare gives each its own colour
     * from DECK_SPOKE_COLOURS.
     */
    val spokePaints = Array(5) { Paint(Paint.ANTI_ALIAS_FLAG) }
    val rayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val bloomPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val starPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val radarPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val scanPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val bandAltPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // ---- streak paints and shaders ----

    val streakPaints = Array(DECK_STREAK_COLOURS.size) { Paint(Paint.ANTI_ALIAS_FLAG) }
    val streakHeadPaints = Array(DECK_STREAK_COLOURS.size) { Paint(Paint.ANTI_ALIAS_FLAG) }
    /**
     * prepare replaces the shader objects in these slots rather than mutating them, so a reference
     * read before a rebuild keeps the old shader; both span x 0 to 1 in shader space, Right
     * brightest at x 1 and Left brightest at x 0.
     */
    val streakShadersRight = Array(DECK_STREAK_COLOURS.size) { emptyGradient() }
    val streakShadersLeft = Array(DECK_STREAK_COLOURS.size) { emptyGradient() }

    // ---- reusable float buffers (all zero-allocation during render) ----
    // Each line is 4 floats (startX, startY, endX, endY).
    val gridRowBuffer = FloatArray(14 * 4)      // up to 14 horizon lines
    /**
     * Group s receives four full spokes, each followed by its moving highlight, which fills all 8
     * slots.
     */
    val spokeBuffers = Array(5) { FloatArray(8 * 4) } // up to 8 lines per spoke group
    val rayBuffer = FloatArray(16 * 4)           // up to 16 bloom rays
    val scanBuffer = FloatArray(220 * 4)         // up to 220 scan lines
    val bandBuffer = FloatArray(80 * 4)          // up to 80 band lines
    val bandAltBuffer = FloatArray(80 * 4)

    // ---- per-frame line counts ----

    var gridRowCount = 0
    var scanLineCount = 0
    var bandLineCount = 0
    var bandAltLineCount = 0
    val spokeCounts = IntArray(5)

    fun prepare(w: Float, h: Float, dpi: Float) {
        // Zero or negative sizes are ignored, leaving the previous geometry and shaders in place.
        if (w <= 0f || h <= 0f) return
        // Exact float equality: a change in any of the three rebuilds everything, and a repeat
        // call with the same values returns at once.
        if (w == width && h == height && dpi == density) return

        width = w
        height = h
        density = dpi
        horizon = h * 0.755f
        vanishingX = w * 0.5f
        vanishingY = horizon
        depth = h - horizon
        bandHeight = h * 0.18f

        // ---- rebuild static paints ----

        // red wash
        redWashPaint.shader = RadialGradient(
            w * 0.03f, h * 0.015f, h * 0.7f,
            intArrayOf(TronRedWash.argbOf(0.8f), TronRedWash.argbOf(0.38f), TronRedWash.argbOf(0f)),
            floatArrayOf(0f, 0.3f, 1f), Shader.TileMode.CLAMP
        )
        // magenta wash
        magentaWashPaint.shader = RadialGradient(
            w * 0.98f, h * 0.03f, h * 0.62f,
            intArrayOf(TronMagentaWash.argbOf(0.8f), TronMagentaWash.argbOf(0.38f), TronMagentaWash.argbOf(0f)),
            floatArrayOf(0f, 0.32f, 1f), Shader.TileMode.CLAMP
        )
        // violet wash
        violetWashPaint.shader = RadialGradient(
            w * 1.02f, h * 0.26f, h * 0.8f,
            intArrayOf(TronVioletHaze.argbOf(0.75f), TronVioletBright.argbOf(0.28f), TronVioletHaze.argbOf(0f)),
            floatArrayOf(0f, 0.34f, 1f), Shader.TileMode.CLAMP
        )
        // cache wash rect bounds (common to redWash/magentaWash/violetWash)
        washRect(redWashRect, w * 0.03f, h * 0.015f, h * 0.7f)
        washRect(magentaWashRect, w * 0.98f, h * 0.03f, h * 0.62f)
        washRect(violetWashRect, w * 1.02f, h * 0.26f, h * 0.8f)

        // horizon glow rect cache
        washRect(horizonGlowRect, vanishingX, vanishingY, w * 0.95f)
        // horizon glow
        horizonGlowPaint.shader = RadialGradient(
            vanishingX, vanishingY, w * 0.95f,
            intArrayOf(TronHotWhite.argbOf(0.3f), TronGold.argbOf(0.22f), TronOrange.argbOf(0.1f), TronOrange.argbOf(0f)),
            floatArrayOf(0f, 0.1f, 0.38f, 1f), Shader.TileMode.CLAMP
        )
        // horizon band
        val bandHalf = h * 0.055f
        // Vertical gradient 5.5% of the height either side of the horizon, transparent at both
        // ends and peaking just above the horizon line.
        horizonBandPaint.shader = LinearGradient(
            0f, horizon - bandHalf, 0f, horizon + bandHalf,
            intArrayOf(TronGold.argbOf(0f), TronGold.argbOf(0.26f), TronOrange.argbOf(0.1f), TronOrange.argbOf(0f)),
            floatArrayOf(0f, 0.45f, 0.56f, 1f), Shader.TileMode.CLAMP
        )
        // horizon line — linear gradient along the horizon line direction
        horizonLinePaint.shader = LinearGradient(
            0f, 0f, w, 0f,
            intArrayOf(TronGold.argbOf(0f), TronGold.argbOf(0.45f), TronHotWhite.argbOf(0.85f), TronGold.argbOf(0.45f), TronGold.argbOf(0f)),
            floatArrayOf(0.0f, 0.3f, 0.5f, 0.7f, 1.0f), Shader.TileMode.CLAMP
        )
        // Stroke widths here and below are multiplied by dpi, e.g. 1.8 at dpi 3 gives 5.4 px.
        horizonLinePaint.strokeWidth = 1.8f * dpi
        // parallax haze — repeating horizontal gradient
        parallaxHazePaint.shader = LinearGradient(
            0f, 0f, w * 0.55f, 0f,
            intArrayOf(TronVioletHaze.argbOf(0f), TronCyanBright.argbOf(0.16f), TronVioletHaze.argbOf(0f)),
            floatArrayOf(0.0f, 0.5f, 1.0f), Shader.TileMode.REPEAT
        )
        // grid row paint — vertical gradient from TronGlowCyan → TronGridLine → TronGlowCyan
        gridRowPaint.shader = LinearGradient(
            0f, horizon, 0f, h,
            intArrayOf(TronGlowCyan.argbOf(0.75f), TronGridLine.argbOf(0.55f), TronGlowCyan.argbOf(0.26f), TronGlowCyan.argbOf(0.34f)),
            floatArrayOf(0.0f, 0.1f, 0.45f, 1.0f), Shader.TileMode.CLAMP
        )
        // This shader is in screen coordinates from the horizon to the bottom edge, so rows near
        // the horizon get 0.75 alpha and rows about 45% of the way down get the dimmest 0.26.
        gridRowPaint.strokeWidth = 1.1f * dpi
        // spoke paints
        val spokeRadius = max(w, h) * 1.05f
        for (i in 0 until 5) {
            val colour = DECK_SPOKE_COLOURS[i]
            // Transparent within 2% of the radius around the vanishing point, rising to 0.95 alpha
            // at the edge, so spokes brighten away from the horizon.
            spokePaints[i].shader = RadialGradient(
                vanishingX, vanishingY, spokeRadius,
                intArrayOf(
                    colour.argbOf(0f),
                    colour.argbOf(0.45f),
                    colour.argbOf(0.95f),
                ),
                floatArrayOf(0.02f, 0.22f, 1.0f), Shader.TileMode.CLAMP
            )
            spokePaints[i].strokeWidth = 1.6f * dpi
            spokePaints[i].strokeCap = Paint.Cap.ROUND
        }
        // bloom rays
        rayPaint.shader = RadialGradient(
            vanishingX, vanishingY, w * 0.42f,
            intArrayOf(TronHotWhite.argbOf(0f), TronHotWhite.argbOf(0.85f), TronGoldBright.argbOf(0.45f), TronHotWhite.argbOf(0f)),
            floatArrayOf(0f, 0.1f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
        // At w 1000 the gradient radius is 420 and rays reach at most 300 (core 35 plus 0.265w),
        // so rays use only the inner 71% of it.
        rayPaint.strokeWidth = 1.5f * dpi
        rayPaint.strokeCap = Paint.Cap.ROUND
        // streak shaders (replace the empty placeholder gradients with coloured ones)
        for (i in DECK_STREAK_COLOURS.indices) {
            val colour = DECK_STREAK_COLOURS[i]
            streakShadersRight[i] = LinearGradient(
                0f, 0f, 1f, 0f,
                intArrayOf(colour.argbOf(0f), colour.argbOf(0.18f), colour.argbOf(0.62f), colour.argbOf(1f)),
                floatArrayOf(0f, 0.35f, 0.72f, 1f), Shader.TileMode.CLAMP
            )
            streakShadersLeft[i] = LinearGradient(
                0f, 0f, 1f, 0f,
                intArrayOf(colour.argbOf(1f), colour.argbOf(0.62f), colour.argbOf(0.18f), colour.argbOf(0f)),
                floatArrayOf(0.0f, 0.28f, 0.65f, 1.0f), Shader.TileMode.CLAMP
            )
            streakPaints[i].strokeCap = Paint.Cap.ROUND
            streakHeadPaints[i].style = Paint.Style.FILL
        }
        // star paint
        starPaint.style = Paint.Style.FILL
        // radar paint — plain stroke
        radarPaint.style = Paint.Style.STROKE
        radarPaint.strokeWidth = 1.4f * dpi
        // scan paint
        scanPaint.style = Paint.Style.STROKE
        scanPaint.strokeWidth = 1f * dpi
        // A flat colour with no shader, so every scan line has the same 0.22 alpha.
        scanPaint.color = TronStreakSoft.argbOf(0.22f)
        // band lines
        bandPaint.style = Paint.Style.STROKE
        bandPaint.strokeWidth = 1.1f * dpi
        // In shader space the gradient covers only y 0 to 1; CLAMP holds the transparent end
        // colour beyond that, so the band shows only where a local matrix maps this span onto the
        // band lines.
        bandPaint.shader = LinearGradient(
            0f, 0f, 0f, 1f,
            intArrayOf(TronStreakBright.argbOf(0f), TronStreakBright.argbOf(0.19f), TronStreakBright.argbOf(0.19f), TronStreakBright.argbOf(0f)),
            floatArrayOf(0f, 0.42f, 0.58f, 1f), Shader.TileMode.CLAMP
        )
        // band alt lines
        bandAltPaint.style = Paint.Style.STROKE
        bandAltPaint.strokeWidth = 1.1f * dpi
        bandAltPaint.shader = LinearGradient(
            0f, 0f, 0f, 1f,
            intArrayOf(TronMagenta.argbOf(0f), TronMagenta.argbOf(0.13f), TronMagenta.argbOf(0.13f), TronMagenta.argbOf(0f)),
            floatArrayOf(0f, 0.42f, 0.58f, 1f), Shader.TileMode.CLAMP
        )

        // Must come last, because it reads the width, height and density stored above.
        buildScanLines()
    }

    // -----------------------------------------------------------------------
    // Static scan lines — only rebuild on resize
    // -----------------------------------------------------------------------

    private fun washRect(out: FloatArray, cx: Float, cy: Float, radius: Float) {
        // Clamps the circle's box to the screen, e.g. at 400 by 800 the violet wash (centre 408,
        // 208, radius 640) becomes 0, 0, 400, 800.
        out[0] = (cx - radius).coerceAtLeast(0f)
        out[1] = (cy - radius).coerceAtLeast(0f)
        out[2] = (cx + radius).coerceAtMost(width)
        out[3] = (cy + radius).coerceAtMost(height)
    }

    private fun buildScanLines() {
        // Lines are 7 density units apart, starting half a stride down, e.g. density 3 and height
        // 2400 give 114 lines; the 220 cap can end them early, e.g. density 1 and height 2000 stop
        // at y 1536.5.
        val stride = density * 7f
        var y = stride * 0.5f
        var count = 0
        while (y < height && count < 220) {
            val off = count * 4
            scanBuffer[off] = 0f; scanBuffer[off + 1] = y
            scanBuffer[off + 2] = width; scanBuffer[off + 3] = y
            count++; y += stride
        }
        scanLineCount = count
    }

    // -----------------------------------------------------------------------
    // Per-frame geometry updates — write into flat float arrays
    // -----------------------------------------------------------------------

    /**
     * Updates [gridRowBuffer] with floor grid rows for the current scroll [phase].
     */
    fun updateGridRows(phase: Float) {
        // Row depth follows ((row + phase) / 14) raised to 2.3, which packs rows near the horizon;
        // e.g. row 7 at phase 0 gives 0.203, so y is 755 + 0.203 × 245, about 805, at height 1000.
        val rows = 14
        var count = 0
        for (row in 0 until rows) {
            val y = horizon + depth *
                    Math.pow(((row + phase) / rows).toDouble(), 2.3f.toDouble()).toFloat()
            // Rows more than 4 px below the bottom edge are dropped, so the count can fall below
            // 14 when phase passes 1; a skipped row leaves no gap in the buffer.
            if (!(y > height + 4f)) {
                val off = count * 4
                gridRowBuffer[off] = 0f; gridRowBuffer[off + 1] = y
                gridRowBuffer[off + 2] = width; gridRowBuffer[off + 3] = y
                count++
            }
        }
        gridRowCount = count
    }

    /**
     * Updates [spokeBuffers] with perspective-grid spoke lines from the vanishing
     * point to the bottom of the screen plus a moving highlight segment on each,
     * and writes per-group line counts.
     */
    fun updateSpokes(phase: Float) {
        val spokeCount = 5
        val segments = 4
        for (spoke in 0 until spokeCount) {
            val buf = spokeBuffers[spoke]
            var segCount = 0
            for (seg in 0 until segments) {
                val index = spoke * segments + seg
                // The 20 spokes are spread evenly from −1 to +1, and each group takes four
                // neighbouring ones; e.g. index 0 at w 1000 ends at 500 − 1050 = −550, off the
                // left edge.
                val fraction = (index.toFloat() / (segments * spokeCount - 1).toFloat() * 2f - 1f)
                val endX = vanishingX + fraction * width * 1.05f
                val dx = endX - vanishingX
                val dy = depth
                // depth is 24.5% of a positive height after prepare, so the length is never zero
                // and the unit vector nx, ny is always defined.
                val length = sqrt(dx * dx + dy * dy)
                val nx = dx / length
                val ny = dy / length

                val off = segCount * 4
                buf[off] = vanishingX; buf[off + 1] = vanishingY
                // The full spoke always ends on the bottom edge, even when endX is off screen.
                buf[off + 2] = endX; buf[off + 3] = height

                // Each spoke moves its highlight at one of three speeds (0.55, 0.9 or 1.25 by
                // index mod 3) and starts at its own offset; e.g. index 5 at phase 0.5 gives 0.625
                // + 0.85, so lp is 0.475.
                val lp = (phase * (0.55f + (index % 3) * 0.35f) + index * 0.17f) % 1f
                val head = length * lp * 0.92f
                // Every highlight is 16% of the spoke length long, and its head goes up to 92%, so
                // near the end of its travel the tail reaches past the bottom edge.
                val tail = length * 0.16f + head
                val sx = vanishingX + nx * head
                val sy = vanishingY + ny * head
                val ex = vanishingX + nx * tail
                val ey = vanishingY + ny * tail

                segCount++
                val hOff = segCount * 4
                buf[hOff] = sx; buf[hOff + 1] = sy
                buf[hOff + 2] = ex; buf[hOff + 3] = ey
                segCount++
            }
            // Always 8 here, four spokes plus four highlights.
            spokeCounts[spoke] = segCount
        }
    }

    /**
     * Updates [rayBuffer] with bloom ray lines at [spin] rotation.
     */
    fun updateBloomRays(spin: Float) {
        val rayCount = 16
        val core = width * 0.035f
        for (i in 0 until rayCount) {
            // degrees to radians
            val angle = (i * 22.5f + spin) * 0.017453292f
            val c = Math.cos(angle.toDouble()).toFloat()
            val s = Math.sin(angle.toDouble()).toFloat()
            // Every fourth ray repeats the same length, e.g. at w 1000 the core is 35 and ray 3
            // reaches 35 + 265 = 300; rays start on the core circle, not at the centre.
            val reach = core + width * (0.10f + (i % 4) * 0.055f)

            val off = i * 4
            rayBuffer[off] = vanishingX + c * core; rayBuffer[off + 1] = vanishingY + s * core
            rayBuffer[off + 2] = vanishingX + c * reach; rayBuffer[off + 3] = vanishingY + s * reach
        }
    }

    /**
     * Updates [bandBuffer] and [bandAltBuffer] with the scroll-band beams.
     * [scan] drives the downward sweep.
     */
    fun updateBand(scan: Float) {
        // scan 0 puts the band entirely above the screen (top = −bandHeight), and scan 1 puts its
        // top at the bottom edge, so scan from 0 to 1 sweeps it fully across.
        val top = scan * (height + bandHeight) - bandHeight
        var stride = density * 4f
        var y = top
        var normCount = 0
        var mGlowCount = 0
        var idx = 0
        // Stops at the band's bottom, the screen's bottom or 80 lines in total, which also bounds
        // each buffer at 80.
        while (y < top + bandHeight && y < height && normCount + mGlowCount < 80) {
            // Lines above the top edge are skipped, but idx still advances, so which buffer a line
            // goes to depends on its place in the band, not on how many lines are visible.
            if (y > 0f) {
                if (idx % 2 == 0) {
                    val no = normCount * 4
                    bandBuffer[no] = 0f; bandBuffer[no + 1] = y
                    bandBuffer[no + 2] = width; bandBuffer[no + 3] = y
                    normCount++
                } else {
                    val mgo = mGlowCount * 4
                    bandAltBuffer[mgo] = 0f; bandAltBuffer[mgo + 1] = y
                    bandAltBuffer[mgo + 2] = width; bandAltBuffer[mgo + 3] = y
                    mGlowCount++
                }
            }
            y += stride
            // The gap widens by 0.8 density units per line (4, 4.8, 5.6, …), so lines are tight at
            // the band's top and sparse lower down.
            stride += density * 0.8f
            idx++
        }
        bandLineCount = normCount
        bandAltLineCount = mGlowCount
    }
}
