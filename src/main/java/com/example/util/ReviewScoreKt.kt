@file:JvmName("ReviewScoreKt")

package com.example.util

/** Base id of directory (reference-data) rows. */
private const val DIRECTORY_ROW_BASE: Long = 1_000_000_000L
