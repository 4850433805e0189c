/*
 * Suggests a name for a phone number and, when vetting leaves a non-blank name, records it through
 * the repository and the fast name cache, then confirms with a popup. A blank vetted name stops
 * the flow before any write and shows an explanatory popup instead.
 */
package com.example

import com.example.ui.components.PopupImportance
import com.example.ui.components.TronConsoleNotifier
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer

class CallerNameSuggester(
    private val suggestedName: String,
    private val targetPhone: String,
    private val activity: CallActivity
) {
    suspend operator fun invoke() {
        val cleanName = vettedNameFor(suggestedName, targetPhone)
        if (cleanName.isBlank()) {
            TronConsoleNotifier.notify(
                activity.applicationContext,
                "That name is your own, so it was not saved for this number",
                importance = PopupImportance.STANDARD
            )
            return
        }
        // The repository is obtained only after vetting succeeds, so a rejected name never waits
        // on it.
        val liveRepo = activity.awaitRepository()
        liveRepo.suggestName(targetPhone, cleanName)
        FastCacheManager.putFastName(targetPhone, cleanName)
        // Only the number on the active call gets its displayed name changed; suggestions for
        // other numbers stay in storage and cache.
        if (PhoneNumberNormalizer.isSameNumber(targetPhone, activity.currentPhone)) {
            activity.setCallerName(targetPhone, cleanName)
        }
        TronConsoleNotifier.notify(
            activity.applicationContext,
            "✅ Name suggested to WhoCaller Cloud Directory",
            importance = PopupImportance.STANDARD
        )
    }
}
