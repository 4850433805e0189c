package com.example.ui.screens

/** Which SIM slots are present and their carrier names. */
internal data class DialerSimState(
    val hasSim2: Boolean,
    val sim1Carrier: String,
    val sim2Carrier: String,
    val sim2SlotPresence: SimSlotPresence
)
