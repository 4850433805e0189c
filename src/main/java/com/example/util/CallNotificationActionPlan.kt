/*
 * Maps a call state to the ordered labels of its notification buttons. Only the ongoing state
 * depends on mute, and its labels come from NotificationCopy.
 */
package com.example.util

/**
 * Names, for each call state, the actions the call notice's buttons may show.
 */
object CallNotificationActionPlan {

    enum class Kind { INCOMING_RINGING, OUTGOING_RINGING, ONGOING, ON_HOLD, ENDED }

    const val ACCEPT = "Accept"
    const val DECLINE = "Decline"
    const val DISCONNECT = "Disconnect"
    const val SPEAKER = "Speaker"
    const val RETURN = "Return"
    const val RESUME = "Resume"

    /**
     * The button set for [kind], in display order.
     */
    fun labelsFor(kind: Kind, isMuted: Boolean = false): List<String> = when (kind) {
        Kind.INCOMING_RINGING -> listOf(ACCEPT, DECLINE)
        Kind.OUTGOING_RINGING -> listOf(DISCONNECT, SPEAKER, RETURN)
        // isMuted matters only here; every other state ignores it.
        Kind.ONGOING -> NotificationCopy.ongoingCallActionLabels(isMuted)
        // A held call offers to resume it as well as to return to it.
        Kind.ON_HOLD -> listOf(RESUME, DISCONNECT, RETURN)
        // An ended call shows no buttons at all.
        Kind.ENDED -> emptyList()
    }

    /**
     * Only an incoming call counts as ringing, so OUTGOING_RINGING returns false.
     */
    fun isRinging(kind: Kind): Boolean = kind == Kind.INCOMING_RINGING
}
