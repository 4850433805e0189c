/*
 * Caches the android.graphics paints an overlay draws with. prepare records size and density in
 * the read-only fields and restyles all four paints from them, so stroke widths follow density.
 * Callers then read the paints, matrix and scan fields directly. prepare never touches scanBuffer
 * or scanLineCount.
 */
package com.example.ui.components

import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.example.ui.theme.TronAmber
import com.example.ui.theme.TronCyan

/** Reusable paints and buffers for the overlay, rebuilt only when size or density change. */
internal class TronOverlayAssets {
    val matrix = Matrix()
    val bracketPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val bracketWarmPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val framePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val scanPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Fixed at 320 floats; prepare never resizes it.
     */
    val scanBuffer = FloatArray(320)
    var scanLineCount = 0
    var width = 0f
        private set
    var height = 0f
        private set
    /**
     * Starts at 1 while width and height start at 0, so the first call with a non-zero size always
     * rebuilds, even at density 1.
     */
    var density = 1f
        private set

    /**
     * (Re)builds every cached paint for the given size and density.
     *
     * Does nothing for an empty size or when the inputs are unchanged.
     */
    fun prepare(
        w: Float,
        h: Float,
        dpi: Float,
    ) {
        // Skip empty sizes and unchanged inputs.
        if (w <= 0f || h <= 0f || (w == width && h == height && dpi == density)) return
        width = w
        height = h
        density = dpi

        bracketPaint.style = Paint.Style.STROKE
        // Scaled by density, so at dpi 3 the stroke is 7.2 px.
        bracketPaint.strokeWidth = 2.4f * dpi
        bracketPaint.strokeCap = Paint.Cap.ROUND
        bracketPaint.color = argbOf(TronCyan, 0.62f)

        val warm = TronAmber
        bracketWarmPaint.style = Paint.Style.STROKE
        bracketWarmPaint.strokeWidth = 2.4f * dpi
        bracketWarmPaint.strokeCap = Paint.Cap.ROUND
        // Same geometry as bracketPaint, but amber at 0.5 alpha.
        bracketWarmPaint.color = argbOf(warm, 0.5f)

        framePaint.style = Paint.Style.STROKE
        framePaint.strokeWidth = dpi
        framePaint.color = argbOf(TronCyan, 0.2f)

        scanPaint.style = Paint.Style.STROKE
        scanPaint.strokeWidth = dpi
        // The gradient spans only y 0 to 1 in shader space, clear at both ends and 0.13 alpha
        // between 0.42 and 0.58. Under CLAMP, every pixel past y 1 takes the last, transparent
        // color unless the shader is given a local matrix.
        scanPaint.shader =
            LinearGradient(
                0f,
                0f,
                0f,
                1f,
                intArrayOf(
                    argbOf(TronCyan, 0f),
                    argbOf(TronCyan, 0.13f),
                    argbOf(TronCyan, 0.13f),
                    argbOf(TronCyan, 0f),
                ),
                floatArrayOf(0f, 0.42f, 0.58f, 1f),
                Shader.TileMode.CLAMP,
            )
    }
}
