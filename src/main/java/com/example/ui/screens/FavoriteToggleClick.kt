/*
 * Turns a favorite toggle into a requestFavorite call, forwarding the toggle callback, the picker
 * state, and the received phone and flag.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.ui.components.FavoritePickerTarget

class FavoriteToggleClick(
    private val contact: CallerEntity,
    private val onToggleFavorite: (String, Boolean) -> Unit,
    private val favoritePickerTarget: MutableState<FavoritePickerTarget?>
) : (String, Boolean) -> Unit {
    override fun invoke(phone: String, isFav: Boolean) {
        // The name comes from the captured contact while the phone comes from the call arguments,
        // so both must refer to the same contact.
        requestFavorite(
            onToggleFavorite = onToggleFavorite,
            favoritePickerTarget = favoritePickerTarget,
            phone = phone,
            isFav = isFav,
            name = contact.name
        )
    }
}
