package com.example.util

/**
 * What a caller's name is read aloud as.
 *
 * Kept apart from [CallerAnnouncementRules], which decides *whether* there is a
 * name to speak.
 */
object CallerAnnouncementSpeech {

    /** Spoken when the caller is not known. */
    const val UNKNOWN_CALLER_PHRASE = "an unknown number"

    /**
     * The caller's name as it is spoken.
     */
    fun spokenCallerName(name: String?): String? = DialerSpeechRules.spokenCallerName(name)

    /**
     * The words a ringing call is announced with.
     */
    fun announcementText(name: String?): String = DialerSpeechRules.announcementText(name)
}
