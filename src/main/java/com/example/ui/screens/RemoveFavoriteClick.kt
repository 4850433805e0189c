/*
 * On click, hands only the caller's phone, not the whole entity, to the removal callback.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

private class RemoveFavoriteClick(
    private val onRemoveFavorite: (String) -> Unit,
    private val caller: CallerEntity
) : () -> Unit {
    override fun invoke() {
        onRemoveFavorite(caller.phone)
    }
}
