/*
 * Groups the call control looks for each button state, plus a console flag.
 */
package com.example.ui.components

private data class CallControlPalette(
    val idle: CallControlLook,
    val active: CallControlLook,
    val danger: CallControlLook,
    val end: CallControlLook,
    val whatsapp: CallControlLook,
    val whatsappBusiness: CallControlLook,
    val isConsole: Boolean
)
