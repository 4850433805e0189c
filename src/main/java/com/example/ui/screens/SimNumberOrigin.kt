/*
 * Tells no known source of a number apart from the SIM card.
 */
package com.example.ui.screens

internal enum class SimNumberOrigin {
    NONE, SIM_CARD
}
