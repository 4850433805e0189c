/*
 * Describes a four-cornered shape and derives from it an axis-aligned bounding box, a list of
 * corners and scaled copies. normalized does its work by calling scaled with reciprocal sizes.
 */
package com.example.util

/** A quadrilateral given by its four corner points. */
data class EdgeBounds(
    val topLeftX: Float,
    val topLeftY: Float,
    val topRightX: Float,
    val topRightY: Float,
    val bottomRightX: Float,
    val bottomRightY: Float,
    val bottomLeftX: Float,
    val bottomLeftY: Float,
) {
    /**
     * Each bound takes the extreme of all four corners, so a rotated or skewed shape still gets
     * its enclosing box.
     */
    val minX: Float get() = minOf(topLeftX, topRightX, bottomRightX, bottomLeftX)
    val maxX: Float get() = maxOf(topLeftX, topRightX, bottomRightX, bottomLeftX)
    val minY: Float get() = minOf(topLeftY, topRightY, bottomRightY, bottomLeftY)
    val maxY: Float get() = maxOf(topLeftY, topRightY, bottomRightY, bottomLeftY)
    /**
     * For example, x corners 2, 8, 9 and 3 give minX 2, maxX 9 and width 7.
     */
    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY

    /**
     * The corners come in the order top-left, top-right, bottom-right, bottom-left, the same order
     * as the constructor.
     */
    fun cornerPairs(): List<Pair<Float, Float>> = listOf(
        topLeftX to topLeftY,
        topRightX to topRightY,
        bottomRightX to bottomRightY,
        bottomLeftX to bottomLeftY,
    )

    fun scaled(scaleX: Float, scaleY: Float): EdgeBounds = EdgeBounds(
        topLeftX = topLeftX * scaleX,
        topLeftY = topLeftY * scaleY,
        topRightX = topRightX * scaleX,
        topRightY = topRightY * scaleY,
        bottomRightX = bottomRightX * scaleX,
        bottomRightY = bottomRightY * scaleY,
        bottomLeftX = bottomLeftX * scaleX,
        bottomLeftY = bottomLeftY * scaleY,
    )

    // Divides by the given size; returns this unchanged when either dimension is not positive.
    fun normalized(width: Int, height: Int): EdgeBounds =
        if (width > 0 && height > 0) scaled(1f / width, 1f / height) else this
}
