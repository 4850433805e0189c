/*
 * Clears WebView session state by removing all cookies and session cookies, flushing the cookie
 * store, and deleting all web storage data.
 */
package com.example.ui

import android.webkit.CookieManager
import android.webkit.WebStorage
import com.example.util.SafeLog

class WhatsAppSessionTerminator {
    fun terminate() {
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            cookieManager.removeSessionCookies(null)
            cookieManager.flush()
            WebStorage.getInstance().deleteAllData()
        } catch (e: Exception) {
            SafeLog.e("WhoCallerViewModel", "Sync operation failed", e)
        }
    }
}
