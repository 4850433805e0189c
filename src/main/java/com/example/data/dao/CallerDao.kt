package com.example.data.dao

import com.example.data.model.CallerKeyMerge
import kotlin.text.Regex

/** Matches every character other than a digit or `+`. */
private val CLEAN_PHONE_REGEX = Regex("[^\\d+]")

/** Matches every character other than an ASCII digit. */
private val DIGITS_ONLY_REGEX = Regex("[^0-9]")

/** The canonical caller key for [primary], falling back to [fallback]. */
internal fun canonicalKeyOf(primary: String, fallback: String = ""): String =
    CallerKeyMerge.canonicalKey(primary, fallback)
