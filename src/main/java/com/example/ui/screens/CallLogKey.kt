/*
 * The key a call-log row is looked up by in the caches (optimistic ratings, business contacts,
 * phonebook membership): the row's raw number in its normalised form, so "+91 98xxx" and
 * "098xxx" find the same entries.
 */
package com.example.ui.screens

import com.example.util.PhoneNumberNormalizer

/** [rawPhone] normalised; blank stays blank. */
internal fun callLogKey(rawPhone: String): String =
    if (rawPhone.isBlank()) rawPhone else PhoneNumberNormalizer.normalize(rawPhone)
