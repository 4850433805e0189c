package com.example.util

/**
 * Decides whether a notification channel must be (re)created.
 */
object NotificationChannelPolicy {

    /** A channel must be created when we cannot find it. */
    fun mustCreateChannel(channelExists: Boolean): Boolean = !channelExists

    /**
     * The other trigger: a channel that CARRIES SOUND where the sound changed.
     * NotificationChannel sound is immutable (a deleted channel made again keeps it), so a
     * changed tone is only heard on a channel under a new id; the channels of earlier tones go.
     */
    fun mustRecreateChannelForNewTone(
        channelExists: Boolean,
        carriesSound: Boolean,
        toneChanged: Boolean
    ): Boolean = channelExists && carriesSound && toneChanged
}
