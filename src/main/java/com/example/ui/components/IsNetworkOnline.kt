/*
 * Runs the voice engine's network check on the IO dispatcher, so a caller suspends instead of
 * blocking.
 */
package com.example.ui.components

import android.content.Context
import com.example.util.VenomVoiceEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** True when the voice engine reports a usable network. */
internal suspend fun isNetworkOnline(context: Context): Boolean =
    withContext(Dispatchers.IO) {
        VenomVoiceEngine.networkAvailable(context)
    }
