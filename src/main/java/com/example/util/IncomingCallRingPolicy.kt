/*
 * Holds pure ranking rules for ring tones. decide checks two gates that force NOTHING, then
 * returns the first non-blank tone in the order caller, app choice, ringtone, notification tone.
 * candidateTones lists the same order without looking at those gates, and distinct keeps the first
 * occurrence, so a tone that is both sent by the caller and chosen in the app appears once, in the
 * caller's slot.
 */
package com.example.util

/**
 * Decides whether a ringing notice should ring, and with which tone.
 *
 * This object holds only the plain decisions and no audio effects.
 */
object IncomingCallRingPolicy {

    /** What the callee hears. [NOTHING] happens when the phone is on silent mode or the ringer is not alive. */
    enum class Decision {
        CALLER_OWN_TONE,
        CHOSEN_TONE, // the tone chosen in the app
        SYSTEM_RINGTONE,
        SYSTEM_NOTIFICATION_TONE,
        NOTHING,
    }

    /**
     * The first choice is the tone the caller sent along. The second is the tone the user chose for this app.
     * The third is the phone's own ringtone, and the last is the notification tone. Blank tones are skipped.
     */
    fun decide(
        chosenTone: String?,
        systemRingtone: String?,
        systemNotificationTone: String?,
        isPhoneOnSound: Boolean,
        isRingerAlive: Boolean,
        callerOwnTone: String? = null,
    ): Decision = when {
        // Either false flag gives NOTHING before any tone is looked at, so a configured tone never
        // overrides silent mode or a dead ringer.
        !isRingerAlive -> Decision.NOTHING
        // Silent mode covers the caller's tone too.
        !isPhoneOnSound -> Decision.NOTHING
        !callerOwnTone.isNullOrBlank() -> Decision.CALLER_OWN_TONE
        // isNullOrBlank treats whitespace as missing, so chosenTone = "  " with systemRingtone =
        // "r" yields SYSTEM_RINGTONE.
        !chosenTone.isNullOrBlank() -> Decision.CHOSEN_TONE
        !systemRingtone.isNullOrBlank() -> Decision.SYSTEM_RINGTONE
        // With sound on and the ringer alive but all four tones blank, the result is still
        // NOTHING.
        !systemNotificationTone.isNullOrBlank() -> Decision.SYSTEM_NOTIFICATION_TONE
        else -> Decision.NOTHING
    }

    /** Trimmed, non-empty, distinct candidate tones in priority order: caller's, then chosen, then system. */
    fun candidateTones(chosenTone: String?, systemRingtone: String?, systemNotificationTone: String?, callerOwnTone: String? = null): List<String> =
        listOf(callerOwnTone, chosenTone, systemRingtone, systemNotificationTone)
            .mapNotNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }
            .distinct()

    /** Another call may ring only while the ringer is alive and the phone is on sound. */
    fun shouldRingAnotherCall(isPhoneOnSound: Boolean, isRingerAlive: Boolean): Boolean =
        isRingerAlive && isPhoneOnSound
}
