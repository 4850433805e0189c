/*
 * Decides whether a caller name is a real display name and whether it may stay attached to a given
 * phone number.
 */
package com.example.util

/**
 * The name is trimmed before matching, so "  unknown  " counts as a placeholder. Matching ignores
 * case, and any name that starts with "Verified User" also counts as one.
 */
fun isPlaceholderCallerName(name: String?): Boolean {
    // A blank name is no name.
    val name = name?.trim()
    if (name.isNullOrBlank()) return true

    // None of these strings are a display name.
    return name.equals("Unknown", ignoreCase = true) ||
        name.equals("Unknown Caller", ignoreCase = true) ||
        name.equals("Unknown Number", ignoreCase = true) ||
        name.equals("Private Number", ignoreCase = true) ||
        name.equals("Calling…", ignoreCase = true) ||
        name.startsWith("Verified User", ignoreCase = true) ||
        name.equals("Verified Caller", ignoreCase = true) ||
        name.equals("null", ignoreCase = true) ||
        name.equals("No Name", ignoreCase = true)
}

/**
 * The rule that keeps a name on the right number.
 */
fun nameBelongsTo(
    phone: String,
    name: String?,
    providerNumber: String?,
): Boolean {
    // Without a number there is nothing a name could attach to.
    if (phone.isBlank()) return false

    // A placeholder is not a name.
    if (isPlaceholderCallerName(name)) return false

    // The provider's number tells which number this name is really for.
    if (providerNumber.isNullOrBlank()) return false
    // A name is kept only when the provider's number, after trimming, is the same number as the
    // phone according to PhoneNumberNormalizer.
    return PhoneNumberNormalizer.isSameNumber(providerNumber.trim(), phone.trim())
}
