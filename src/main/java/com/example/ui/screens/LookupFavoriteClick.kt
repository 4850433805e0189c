/*
 * On click, stores the caller's phone and name as a pair in shared state, replacing any earlier
 * pair.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

private class LookupFavoriteClick(
    private val caller: CallerEntity,
    private val lookupFavorite: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        lookupFavorite.value = caller.phone to caller.name
    }
}
