/*
 * The app's logging. Every line goes to android.util.Log with its phone-like digit runs masked, so a
 * number that a message carries never reaches the log in full. The shape helpers describe a value
 * (its length, its last digits, a short hash) for lines that must say which value they mean without
 * printing it; the crash handler passes whole stack traces through redact.
 */
package com.example.util

import android.util.Log
import java.security.MessageDigest

object SafeLog {

    /** Runs of five or more digits, optionally with a leading '+', spaces or dashes between them. */
    private val PHONE_LIKE = Regex("""\+?\d[\d\s-]{3,}\d""")

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable == null) Log.d(tag, redact(message)) else Log.d(tag, redact(message), throwable)
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable == null) Log.i(tag, redact(message)) else Log.i(tag, redact(message), throwable)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable == null) Log.w(tag, redact(message)) else Log.w(tag, redact(message), throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable == null) Log.e(tag, redact(message)) else Log.e(tag, redact(message), throwable)
    }

    /** Masks every phone-like digit run, keeping only its last two digits. */
    fun redact(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        return PHONE_LIKE.replace(text) { match ->
            val digits = match.value.filter { it.isDigit() }
            if (digits.length < 5) match.value else "•".repeat(digits.length - 2) + digits.takeLast(2)
        }
    }

    /** The shape of a phone number: its digit count and last two digits. */
    fun numberShape(number: String?): String {
        val digits = number.orEmpty().filter { it.isDigit() }
        if (digits.isEmpty()) return "<no number>"
        return "<${digits.length} digits …${digits.takeLast(2)}>"
    }

    /** The shape of a free text: its length only. */
    fun textShape(text: String?): String = "<text: ${text?.length ?: 0} chars>"

    /** A short, stable hash that tells two values apart without showing either. */
    fun fingerprint(value: String?): String {
        if (value.isNullOrEmpty()) return "<empty>"
        val hash = MessageDigest.getInstance("SHA-256").digest(value.trim().lowercase().toByteArray())
        return hash.take(4).joinToString("") { "%02x".format(it) }
    }
}
