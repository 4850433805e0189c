/*
 * Fetches suggested-caller research on the IO dispatcher and writes it into Compose state owned by
 * the caller. Because the lookup suspends, the result is published only if the activity's current
 * number, stripped the same way, still equals the looked-up number.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.util.UnknownCallerResearchEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up the suggested-caller research for the digit-stripped [cleanPhone] and publishes the
 * result onto the supplied compose states. The research is cleared and the dismissal reset first.
 */
suspend fun CallActivity.runSuggestedCallerLookup(
    cleanPhone: String,
    suggestedCallerResearch: MutableState<UnknownCallerResearchEngine.Research?>,
    suggestedCallerDismissed: MutableState<Boolean>
) {
    suggestedCallerResearch.value = null
    suggestedCallerDismissed.value = false
    // Blank or placeholder numbers stop here, so the research stays cleared.
    if (cleanPhone.isBlank() || cleanPhone == "Unknown") return
    val result = withContext(Dispatchers.IO) {
        UnknownCallerResearchEngine.research(
            application,
            cleanPhone
        )
    }
    // Only apply if the call hasn't changed mid-flight.
    if (result != null && cleanPhone == CALL_DIGIT_STRIP_REGEX.replace(currentPhone, "")) {
        suggestedCallerResearch.value = result
    }
}
