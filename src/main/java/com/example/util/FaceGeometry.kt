package com.example.util

/**
 * The oval found around a face in a picture: where its centre stands vertically
 * and how far the oval reaches up and down.
 */
data class FaceGeometry(
    val centreY: Float,
    val radiusY: Float,
)
