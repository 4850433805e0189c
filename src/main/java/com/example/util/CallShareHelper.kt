/*
 * Builds a one-line summary of a logged call and wraps it in an ACTION_SEND intent. shareText
 * names the caller from the trimmed name and the formatted number, then adds the direction label
 * and a duration phrase. When no length was recorded, durationPhrase picks its wording from the
 * label. formatDuration splits the seconds into hours, minutes and seconds. shareIntent adds a
 * subject carrying the installed app label.
 */
package com.example.util

import android.content.Context
import android.content.Intent

import java.util.Locale

/**
 * Builds the text and the share intent for sharing a call from the log.
 */
object CallShareHelper {

    /**
     * Used in the subject when the installed label cannot be had.
     */
    private const val APP_NAME = "WhoCaller"

    private const val UNKNOWN_NUMBER_LABEL = "Unknown number"

    // Shown when a row has no recorded duration: a missed call was never
    // answered, anything else without a duration did not connect.
    private const val DID_NOT_CONNECT = "did not connect"
    private const val WAS_NOT_ANSWERED = "was not answered"

    // A completed call that kept no duration.
    private const val ENDED_RIGHT_AWAY = "ended right away"

    /**
     * The single line handed to the system share sheet.
     */
    fun shareText(
        phone: String,
        name: String,
        durationSeconds: Int,
        directionLabel: String,
    ): String {
        val number = PhoneNumberNormalizer.formatDisplay(phone).trim()
        val displayName = name.trim()
        val who = when {
            // If the name is "Ann" and the number formats as "555 0100", this gives "Ann (555
            // 0100)".
            displayName.isNotEmpty() && number.isNotEmpty() -> "$displayName ($number)"
            displayName.isNotEmpty() -> displayName
            number.isNotEmpty() -> number
            else -> UNKNOWN_NUMBER_LABEL
        }
        val hows = buildList {
            val kind = directionLabel.trim()
            if (kind.isNotEmpty()) add(kind)
            // The duration phrase is always added, so the summary has at least one part even when
            // the label is blank.
            add(durationPhrase(durationSeconds, kind))
        }
        // For example, "Ann — Outgoing, lasted 2 min 05 s."
        return "$who — ${hows.joinToString(", ")}."
    }

    /**
     * The call's own phrase for how long it ran.
     *
     * Without a recorded length the phrase is chosen from the direction label.
     */
    private fun durationPhrase(durationSeconds: Int, directionLabel: String): String {
        if (durationSeconds > 0) return "lasted ${formatDuration(durationSeconds)}"
        // Matching ignores case and works by substring, so "Missed call" picks the unanswered
        // phrase. Missed is tested before completed.
        val label = directionLabel.lowercase()
        return when {
            "missed" in label -> WAS_NOT_ANSWERED
            "completed" in label -> ENDED_RIGHT_AWAY
            else -> DID_NOT_CONNECT
        }
    }

    /**
     * How long the call lasted, as "1 h 02 min 03 s", "2 min 05 s" or "7 s".
     */
    fun formatDuration(seconds: Int): String {
        // Zero or negative seconds read "0 s". durationPhrase only calls this with a positive
        // count.
        if (seconds <= 0) return "0 s"
        val hours = seconds / 3600
        // For 3723 seconds: hours is 1, 3723 % 3600 is 123, and 123 / 60 gives 2 minutes; secs is
        // 3, so the result is "1 h 02 min 03 s".
        val minutes = seconds % 3600 / 60
        val secs = seconds % 60
        return when {
            hours > 0 -> String.format(Locale.US, "%d h %02d min %02d s", hours, minutes, secs)
            // For 125 seconds this gives "2 min 05 s"; leading minutes are not zero-padded.
            minutes > 0 -> String.format(Locale.US, "%d min %02d s", minutes, secs)
            else -> "$secs s"
        }
    }

    /**
     * Hands the summary off through the system share sheet. A row with no
     * number still reads as a sentence.
     */
    fun shareIntent(
        context: Context,
        phone: String,
        name: String,
        durationSeconds: Int,
        directionLabel: String,
    ): Intent {
        val text = shareText(phone, name, durationSeconds, directionLabel)
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, subjectFor(context, phone, name))
            putExtra(Intent.EXTRA_TITLE, "Share this call")
        }
    }

    /**
     * The subject line: the caller's name, else the number, else a label for
     * an unknown number, followed by the app's name.
     */
    private fun subjectFor(context: Context, phone: String, name: String): String {
        // Unlike shareText, the subject uses the name alone when there is one, never the name and
        // number together.
        val who = name.trim().ifEmpty {
            PhoneNumberNormalizer.formatDisplay(phone).trim()
                .ifEmpty { UNKNOWN_NUMBER_LABEL }
        }
        return "Call with $who — ${appName(context)}"
    }

    /**
     * The app's label as installed, falling back to a fixed name when the
     * label is missing, blank or cannot be loaded.
     */
    private fun appName(context: Context): String =
        try {
            context.applicationInfo
                ?.loadLabel(context.packageManager)
                ?.toString()
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        } catch (_: Throwable) {
            // Any failure while loading the label falls back to APP_NAME, so building the intent
            // goes on.
            null
        } ?: APP_NAME
}
