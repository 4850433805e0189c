/*
 * Defines two fixed action constants, so `when` expressions over them can be exhaustive.
 */
package com.example.ui.screens

enum class DialerRowAction { WHATSAPP, WHATSAPP_BUSINESS }
