/*
 * Shows an add or remove favorites message, chosen from the query's favorite state before the
 * toggle.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

class SearchScreenFavoriteToast(
    private val context: Context,
    private val isQueryFavorite: Boolean
) {
    suspend operator fun invoke() {
        TronConsoleNotifier.notify(context, if (!isQueryFavorite) "Added to Favorites" else "Removed from Favorites")
    }
}
