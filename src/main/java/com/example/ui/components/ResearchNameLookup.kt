/*
 * Looks up a caller by phone number through the research engine and turns any exception into a
 * logged warning and a null result.
 */
package com.example.ui.components

import android.content.Context

import com.example.data.model.CallerEntity
import com.example.util.SafeLog
import com.example.util.UnknownCallerResearchEngine

/**
 * Runs a background name lookup for [caller] through [UnknownCallerResearchEngine].
 * Returns the [UnknownCallerResearchEngine.Research] result, or null if it failed.
 */
suspend fun researchNameLookup(
    context: Context, caller: CallerEntity
): UnknownCallerResearchEngine.Research? = try {
    // Only the phone number goes to the engine; the caller's other fields play no part.
    UnknownCallerResearchEngine.research(context, caller.phone)
} catch (e: Exception) {
    // The lookup is best effort; a failure is logged and reported as no result.
    SafeLog.w("CallerProfileDialog", "The name lookup did not finish", e)
    null
}
