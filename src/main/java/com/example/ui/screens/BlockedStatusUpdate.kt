/*
 * Asks callerDao to set a phone's blocked flag across its variants, and any exception is logged
 * and swallowed rather than thrown.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.util.SafeLog

suspend fun updateBlockedStatus(db: WhoCallerDatabase, phone: String, isBlocked: Boolean) {
    try {
        db.callerDao().setBlockedStatusAcrossVariants(phone, isBlocked)
    } catch (e: Exception) {
        SafeLog.w("BusinessScreen", "Something in this screen did not work", e)
    }
}
