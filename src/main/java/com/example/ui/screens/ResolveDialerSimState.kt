/*
 * The dialer's SIM snapshot: whether a second SIM is in, each slot's carrier and the card state of
 * both slots, each read from the phone with a safe default when the read fails.
 */
package com.example.ui.screens

import android.content.Context
import android.telephony.TelephonyManager
import com.example.util.SimManagerHelper

/**
 * Build the immutable [DialerSimState] snapshot. Every platform read goes through [readFromThePhone]; a null
 * result falls back to a default: hasSim2=false, sim1Carrier="", sim2Carrier="", sim2SlotPresence=UNKNOWN.
 */
internal fun resolveDialerSimState(context: Context): DialerSimState =
    DialerSimState(
        hasSim2 = readFromThePhone { SimManagerHelper.hasSim2Cached(context) } ?: false,
        sim1Carrier = readFromThePhone { SimManagerHelper.getCarrierNameForSlot(context, 1) } ?: "",
        sim2Carrier = readFromThePhone { SimManagerHelper.getCarrierNameForSlot(context, 2) } ?: "",
        sim2SlotPresence = readFromThePhone { readSimSlotPresence(context) } ?: SimSlotPresence.UNKNOWN,
    )

/** Runs one platform read; a denied permission or any other failure gives null. */
private inline fun <T> readFromThePhone(read: () -> T): T? =
    try {
        read()
    } catch (e: Exception) {
        null
    }

/** Each slot's card state from the TelephonyManager; a state the phone can't tell yet stays UNKNOWN. */
private fun readSimSlotPresence(context: Context): SimSlotPresence {
    val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        ?: return SimSlotPresence.UNKNOWN
    fun slotState(slotIndex: Int): SimSlotState = when (telephony.getSimState(slotIndex)) {
        TelephonyManager.SIM_STATE_ABSENT -> SimSlotState.ABSENT
        TelephonyManager.SIM_STATE_UNKNOWN, TelephonyManager.SIM_STATE_NOT_READY -> SimSlotState.UNKNOWN
        else -> SimSlotState.PRESENT
    }
    return SimSlotPresence(slotState(0), slotState(1))
}
