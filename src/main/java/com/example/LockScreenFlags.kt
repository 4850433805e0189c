/*
 * Reads the show-when-locked preference once into the caller's BooleanRef, keeping its prior value
 * if the read fails, then applies lock screen flags when either that preference or isIncomingCall
 * is true.
 */
package com.example

import com.example.data.repository.UserPreferencesRepository
import com.example.util.SafeLog
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

internal suspend fun CallActivity.updateLockScreenFlags(
    showWhenLockedPref: Ref.BooleanRef,
    isIncomingCall: Boolean,
) {
    try {
        val repository = UserPreferencesRepository(applicationContext)
        showWhenLockedPref.element = repository.showWhenLockedEnabled.first()
    } catch (e: Throwable) {
        SafeLog.w("CallActivity", "Failed to read showWhenLocked pref", e)
    }

    applyLockScreenFlags(showWhenLockedPref.element || isIncomingCall)
}
