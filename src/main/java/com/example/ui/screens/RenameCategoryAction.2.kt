/*
 * Click handler that trims the typed name and, if anything is left, launches the rename in the
 * given scope.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RenameCategoryAction(
    private val scope: CoroutineScope,
    private val renameInput: MutableState<String>,
    private val prefs: UserPreferencesRepository,
    private val cat: String,
    private val categories: List<String>,
    private val renamingCategory: MutableState<String?>
) : Function0<Unit> {


    override
operator fun invoke() {
            // Trimming turns "  Work " into "Work", and input of only spaces is ignored without
            // leaving rename mode.
            val clean = renameInput.value.trim()
            if (clean.isNotBlank()) {
                // invoke returns at once, and the repository writes run later in the launched
                // coroutine.
                scope.launch {
                    renameCategory(repository = prefs, cat = cat, clean = clean, categories = categories, renamingCategory = renamingCategory)
                }
            }
        }
}
