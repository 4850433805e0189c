/*
 * Click handler that stores the chosen color's hex value for a category and then clears the
 * category held by the color-picker state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.repository.UserPreferencesRepository
import com.example.util.TagColorOption

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveCategoryColorAction(
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val cat: String,
    private val opt: TagColorOption,
    private val selectedColorCategory: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            prefs.setFavoriteCategoryColor(cat, opt.hex)
            // This runs only after the save call returns, so if the save throws, the picker
            // selection stays set.
            selectedColorCategory.value = null
        }
    }
}
