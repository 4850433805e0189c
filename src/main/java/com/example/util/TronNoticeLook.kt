package com.example.util

/**
 * A single rule every notification builder consults for the look switch:
 *
 *  - switch ON:  one consistent TRON identity (the theme's kind paints +
 *                the dedicated TRON channel).
 *  - switch OFF: the ordinary channel the builder already had and no paint
 *                (null).
 *
 * Pure functions.
 */
object TronNoticeLook {

    /**
     * The TRON paint for `kind` when the console is on, or null when off so
     * the caller's classic `.color(...)` paraphernalia stays untouched.
     */
    fun paintFor(consoleOn: Boolean, kind: TronNotificationTheme.Kind): TronNotificationTheme.Paint? =
        if (consoleOn) TronNotificationTheme.paintFor(kind) else null

    /**
     * The channel a builder should post to: the dedicated TRON channel when
     * the console is on, the builder's own ordinary channel otherwise.
     */
    fun channelFor(consoleOn: Boolean, ordinaryChannelId: String, consoleChannelId: String): String =
        if (consoleOn) consoleChannelId else ordinaryChannelId
}
