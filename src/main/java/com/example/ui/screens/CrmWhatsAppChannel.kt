/*
 * Pairs each selectable WhatsApp app with its Android package name and the label shown for it.
 */
package com.example.ui.screens

/** WhatsApp app choice with its package name and display label. */
enum class CrmWhatsAppChannel(val packageName: String, val label: String) {
    WHATSAPP("com.whatsapp", "WhatsApp"),
    WHATSAPP_BUSINESS("com.whatsapp.w4b", "WhatsApp Business")
}
