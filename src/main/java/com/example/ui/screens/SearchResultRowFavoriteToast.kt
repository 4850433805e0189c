/*
 * Notifies the user after a row's favorite toggle, with the text chosen from the favorite state
 * before the toggle.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

class SearchResultRowFavoriteToast(
    private val context: Context,
    private val isItemFavorite: Boolean
) {
    suspend operator fun invoke() {
        TronConsoleNotifier.notify(context, if (!isItemFavorite) "Favorited" else "Unfavorited")
    }
}
