/*
 * Picks the status texts for the lesson screens from a few flags, an optional reason or the number
 * of points earned.
 */
package com.example.util

/** User-facing status text for the English lessons. */
object PeterEnglishLessonMessage {
    fun savedCopyMessage(isOutOfDate: Boolean): String = if (isOutOfDate) {
        "These lessons were saved on your phone. Newer lessons may be waiting online - tap refresh when you have a connection."
    } else {
        "These lessons were saved on your phone."
    }

    /**
     * A null or whitespace-only reason falls back to the default text; any other reason is shown
     * trimmed.
     */
    fun cannotReachMessage(reason: String?): String =
        reason?.trim()?.ifEmpty { null }
            ?: "We could not reach the website just now. The lessons you already have are still here."

    fun lessonFinishedMessage(earned: Int, ranOutOfStamina: Boolean): String = when {
        // Running out of stamina takes precedence over the finish text, and the XP suffix appears
        // only when earned is positive.
        ranOutOfStamina && earned > 0 ->
            "You have used today's stamina. It comes back tomorrow. +$earned XP"
        ranOutOfStamina -> "You have used today's stamina. It comes back tomorrow."
        earned > 0 -> "Module finished! +$earned XP"
        else -> "Module finished. Answer every scenario to earn points."
    }
}
