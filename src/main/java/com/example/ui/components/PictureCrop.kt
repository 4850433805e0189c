package com.example.ui.components

/** The rectangle of the picture that should appear on screen. */
internal data class PictureCrop(val left: Int, val top: Int, val width: Int, val height: Int)
