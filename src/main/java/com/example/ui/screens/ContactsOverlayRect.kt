/*
 * Holds an axis-aligned rectangle in page dp, with derived sizes and tests for overlap with
 * another rectangle and containment within a page.
 */
package com.example.ui.screens

/** A rectangle in page dp coordinates. */
data class ContactsOverlayRect(
    val leftDp: Float,
    val topDp: Float,
    val rightDp: Float,
    val bottomDp: Float,
) {
    /**
     * Width and height are computed on each read, so they follow the edges directly and come out
     * negative when an edge pair is inverted.
     */
    val widthDp: Float get() = rightDp - leftDp
    val heightDp: Float get() = bottomDp - topDp

    /** Length of the shorter side. */
    val shortestSideDp: Float get() = if (widthDp < heightDp) widthDp else heightDp

    /** Rectangles that only share an edge do not overlap. */
    fun overlaps(other: ContactsOverlayRect): Boolean = leftDp < other.rightDp &&
        other.leftDp < rightDp &&
        topDp < other.bottomDp &&
        other.topDp < bottomDp

    /**
     * Edges lying exactly on the page bounds still count as inside.
     */
    fun isInside(
        pageWidthDp: Float,
        pageHeightDp: Float,
    ): Boolean = leftDp >= 0f && topDp >= 0f && rightDp <= pageWidthDp && bottomDp <= pageHeightDp
}
