/*
 * Pairs the states of two slots and offers a shared instance with both unknown.
 */
package com.example.ui.screens

/** Presence state of both SIM slots. */
internal data class SimSlotPresence(val slot1: SimSlotState, val slot2: SimSlotState) {
    companion object {
        val UNKNOWN = SimSlotPresence(SimSlotState.UNKNOWN, SimSlotState.UNKNOWN)
    }
}
