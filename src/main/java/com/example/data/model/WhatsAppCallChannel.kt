/*
 * Maps an Android package name to a call channel tag, checking the two WhatsApp packages first.
 */
package com.example.data.model

import com.example.util.AppSecurityGuard

object WhatsAppCallChannel {
    const val WHATSAPP = "whatsapp"
    const val WHATSAPP_BUSINESS = "whatsapp_business"
    const val BOTIM = "botim"

    const val PACKAGE_WHATSAPP = "com.whatsapp"
    const val PACKAGE_WHATSAPP_BUSINESS = "com.whatsapp.w4b"

    /**
     * Any other package yields botim only when AppSecurityGuard.isBotimPackageAuthentic accepts
     * it; otherwise null, which callers must handle.
     */
    fun forPackage(packageName: String): String? = when (packageName) {
        PACKAGE_WHATSAPP -> WHATSAPP
        PACKAGE_WHATSAPP_BUSINESS -> WHATSAPP_BUSINESS
        else -> if (AppSecurityGuard.isBotimPackageAuthentic(packageName)) BOTIM else null
    }
}
