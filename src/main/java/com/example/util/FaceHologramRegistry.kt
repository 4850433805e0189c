/*
 * Tags bitmaps with two independent facts, a cut-out flag and a face oval, each held only while
 * the bitmap itself stays reachable. Writers call mark or markFace and readers call isCutOutFace
 * or faceGeometryOf, all under one lock.
 */
package com.example.util

import android.graphics.Bitmap
import java.util.WeakHashMap

/**
 * Bitmaps that are genuine transparent oval face cut-outs, and the face oval
 * recorded for a bitmap.
 *
 * Routing is keyed off this registry rather than anything inferred from a
 * string. A [WeakHashMap] is used so an entry vanishes as soon as its bitmap is
 * garbage collected.
 */
object FaceHologramRegistry {

    private val faces = WeakHashMap<Bitmap, Boolean>()
    /**
     * markFace never sets the flag in faces, so a recorded oval says nothing about isCutOutFace.
     */
    private val geometry = WeakHashMap<Bitmap, FaceGeometry>()
    /**
     * WeakHashMap is not thread-safe, so both maps are touched only while holding this lock.
     */
    private val lock = Any()

    /** Marks [figure] as a genuine transparent oval face cut-out. */
    fun mark(figure: Bitmap) {
        synchronized(lock) { faces[figure] = true }
    }

    /** Records the face oval found in [figure]. */
    fun markFace(figure: Bitmap, centreY: Float, radiusY: Float) {
        synchronized(lock) { geometry[figure] = FaceGeometry(centreY, radiusY) }
    }

    /** Whether [figure] was marked as a transparent oval face cut-out. */
    fun isCutOutFace(figure: Bitmap): Boolean = synchronized(lock) { faces.containsKey(figure) }

    /** The face oval recorded for [figure], or `null` when none was recorded. */
    fun faceGeometryOf(figure: Bitmap): FaceGeometry? = synchronized(lock) { geometry[figure] }
}
