/*
 * Lists crop presets; ratioW and ratioH give the width-to-height proportion.
 */
package com.example.ui.components

/**
 * Crop formats with their width/height proportions; [FREE] has no fixed proportion.
 */
enum class CropAspectRatio(
    val label: String,
    val ratioW: Float,
    val ratioH: Float
) {
    /**
     * Both proportions are zero, so dividing them yields NaN rather than a ratio.
     */
    FREE("Whole page", 0f, 0f),
    /** ISO 216 A4 proportion (210×297 mm). */
    A4("A4", 1f, 1.414f),
    /** Card proportion, 3:2. */
    ID_CARD("Card", 3f, 2f),
    SQUARE("Square", 1f, 1f)
}
