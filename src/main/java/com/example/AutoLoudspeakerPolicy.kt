/*
 * Stateless check for whether the loudspeaker should turn on automatically.
 */
package com.example

object AutoLoudspeakerPolicy {
    fun shouldTurnOnAutomatically(
        preferenceEnabled: Boolean,
        callHasStarted: Boolean,
        alreadyHandledForThisCall: Boolean,
    ): Boolean {
        // True only when all three hold, so a call already marked handled always returns false.
        return preferenceEnabled && callHasStarted && !alreadyHandledForThisCall
    }
}
