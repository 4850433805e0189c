package com.example.util

/**
 * A slot inside a caller ID card template.
 */
data class CallerIdCardSlot(
    val id: String,

    val role: String,

    val style: String,

    val maxLines: Int,

    /** In density-independent pixels. */
    val maxSizeDp: Int,

    val shape: String
)
