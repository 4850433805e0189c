/*
 * Sets the blocked flag to the given value through the same variant-wide DAO call that
 * unblockNumber uses, and logs exceptions instead of rethrowing them.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.util.SafeLog

internal suspend fun setBlockedStatus(db: WhoCallerDatabase, targetPhone: String, isBlocked: Boolean) {
    try {
        db.callerDao().setBlockedStatusAcrossVariants(targetPhone, isBlocked)
    } catch (e: Exception) {
        SafeLog.w("BusinessScreen", "Something in this screen did not work", e)
    }
}
