/*
 * Returns a callback that passes its phone and flag, with onToggleFavorite, favoritePickerTarget
 * and the contact's name, to requestFavorite.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.ui.components.FavoritePickerTarget

private fun FavoriteContactAction(
    onToggleFavorite: (String, Boolean) -> Unit,
    favoritePickerTarget: MutableState<FavoritePickerTarget?>,
    contact: CallerEntity,
): (String, Boolean) -> Unit {
    // Only the name comes from contact; the phone is whatever the caller passes, so the two need
    // not match.
    return { phone: String, f: Boolean ->
        requestFavorite(onToggleFavorite, favoritePickerTarget, phone, f, contact.name)
    }
}
