/*
 * Holds a photo region as origin plus size; the far edges are derived on each read.
 */
package com.example.ui.components

// Describes the source rectangle of a contact photo that is actually drawn.
data class ContactPhotoFit(
    val scale: Float,
    val width: Float,
    val height: Float,
    val left: Float,
    val top: Float
) {
    val right: Float get() = left + width
    val bottom: Float get() = top + height
    /**
     * False when either side is zero or negative.
     */
    val hasRoom: Boolean get() = width > 0f && height > 0f
}
