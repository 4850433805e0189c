/*
 * STAND-IN for Microsoft Clarity's analytics SDK, which is not served here. It keeps the one call
 * the app makes and records nothing: no session is captured and nothing leaves the device.
 */
package com.microsoft.clarity

import android.content.Context

object Clarity {
    /** The real SDK starts recording the session here; the stand-in only accepts the call. */
    @JvmStatic
    fun initialize(context: Context, config: ClarityConfig): Boolean = true
}
