/*
 * Lists the image filters a scan can apply, each pairing a short display label with a plain
 * description of its effect.
 */
package com.example.ui.components

enum class CamScanFilter(val label: String, val iconDesc: String) {
    ORIGINAL("Original", "Exactly as it was taken"),
    MAGIC_COLOR("Bright & Clear", "Lighter and sharper"),
    BW_SHARP("Sharp Text", "Black text on white"),
    GRAYSCALE("Grayscale", "Plain black and white"),
    DARK_INVERT("High Contrast", "Light text on dark")
}
