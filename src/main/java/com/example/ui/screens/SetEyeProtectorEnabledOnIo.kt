/*
 * Suspending variant that moves the eye-protector write onto the IO dispatcher, off the caller's
 * thread.
 */
package com.example.ui.screens

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setEyeProtectorEnabledOnIo(context: Context, enabled: Boolean) {
    withContext(Dispatchers.IO) { setEyeProtectorEnabled(context, enabled) }
}
