/*
 * Sets the blocked flag to false for a phone number through the variant-wide DAO call, logging any
 * failure.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.util.SafeLog

internal suspend fun unblockNumber(db: WhoCallerDatabase, targetPhone: String) {
    try {
        db.callerDao().setBlockedStatusAcrossVariants(targetPhone, false)
    } catch (e: Exception) {
        SafeLog.w("BusinessScreen", "Something in this screen did not work", e)
    }
}
