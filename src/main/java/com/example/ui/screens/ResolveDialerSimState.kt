package com.example.ui.screens

import android.content.Context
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
