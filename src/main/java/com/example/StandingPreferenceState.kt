/*
 * Two process-wide flags, volatile so a write on one thread is seen by others.
 */
package com.example

internal object StandingPreferenceState {
    @Volatile var spideyAiTurnedOn = false
    @Volatile var tronLookTurnedOn = false
}
