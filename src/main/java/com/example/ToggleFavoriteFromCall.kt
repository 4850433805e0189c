/*
 * Flips a number's favorite status in the repository, reloads the caller record so the Compose
 * state shows the stored row rather than a locally edited copy, then shows a popup whose text
 * follows isFav.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.ui.components.PopupImportance
import com.example.ui.components.TronConsoleNotifier

suspend fun CallActivity.toggleFavoriteFromCall(
    safePhone: String,
    isFav: Boolean,
    resolvedDisplayName: String,
    callerEntityState: MutableState<CallerEntity?>
) {
    val repo = awaitRepository()
    repo.toggleFavoriteStatus(safePhone, isFav, resolvedDisplayName)
    callerEntityState.value = repo.getCallerByPhone(safePhone)
    TronConsoleNotifier.notify(
        applicationContext,
        if (isFav) "⭐ Added to Favorites" else "Removed from Favorites",
        importance = PopupImportance.STANDARD
    )
}
