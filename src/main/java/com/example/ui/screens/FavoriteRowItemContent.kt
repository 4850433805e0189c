/*
 * Renders one row of a lazy favourites list, called with the row index i. It reads the row at i,
 * picks a category label and colour, and wraps every callback in a small action object held by
 * remember before passing everything to FavoriteRow. The selectedCategory, lookupFavorite and
 * categoryPickerTarget states are shared with the enclosing screen, which the row's actions write
 * into. Rows are read from items, while the size of listRows decides whether reordering is shown
 * and the move bounds.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.FavoriteCategoryLogic
import com.example.util.FavoriteState
import kotlinx.coroutines.CoroutineScope

private class FavoriteRowItemContent(
    private val items: List<FavoriteListRow>,
    private val isRankingCategory: Boolean,
    private val canReorder: Boolean,
    private val listRows: List<FavoriteListRow>,
    private val categoryColorMap: Map<String, String>,
    private val displayedFavorites: List<FavoriteListRow>,
    private val coroutineScope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val onDirectCallClick: (CallerEntity, String) -> Unit,
    private val onCallerClick: (CallerEntity) -> Unit,
    private val onRemoveFavorite: (CallerEntity) -> Unit,
    private val favoriteCategoryMap: Map<String, String>,
    private val pickerCategories: List<String>,
    private val selectedCategory: MutableState<String>,
    private val lookupFavorite: MutableState<CallerEntity?>,
    private val categoryPickerTarget: MutableState<CallerEntity?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        val caller = row.caller
        // In the ranking category every row gets the same fixed label instead of the caller's own
        // category.
        val catLabel = if (isRankingCategory) "Frequently contacted" else resolveFavoriteCategory(favoriteCategoryMap, pickerCategories, caller)
        // Reordering is only offered when there is more than one row
        val showReorder = canReorder && listRows.size > 1
        val catColor = FavoriteCategoryLogic.resolveCategoryColor(catLabel, categoryColorMap)

        // The keys include i and displayedFavorites, so a row that moves or a changed list gets a
        // fresh action. When reordering is hidden the callback is null instead.
        val onMoveUp = if (showReorder) remember(canReorder, displayedFavorites, coroutineScope, prefs, i) {
            MoveUpAction(i, canReorder, displayedFavorites, coroutineScope, selectedCategory, prefs)
        } else null
        val onMoveDown = if (showReorder) remember(canReorder, displayedFavorites, coroutineScope, prefs, i) {
            MoveDownAction(i, canReorder, displayedFavorites, coroutineScope, selectedCategory, prefs)
        } else null
        // These bounds come from listRows.size and are computed even when showReorder is false and
        // both move callbacks are null.
        val canUp = FavoriteState.canMoveUp(i, listRows.size)
        val canDown = FavoriteState.canMoveDown(i, listRows.size)

        val onDirectCall = remember(onDirectCallClick, caller) {
            DirectCallAction(onDirectCallClick, caller)
        }
        val onCallerClick = remember(onCallerClick, caller) {
            CallerClickAction(onCallerClick, caller)
        }
        // Keyed only on caller, because the state holder is a fixed constructor field.
        val onLookupClick = remember(caller) {
            LookupFavoriteAction(caller, lookupFavorite)
        }
        val onRemoveClick = remember(onRemoveFavorite, caller) {
            RemoveFavoriteAction(onRemoveFavorite, caller)
        }
        val onCategoryClick = remember(caller) {
            CategoryPickerAction(caller, categoryPickerTarget)
        }

        // isFirst is true only for index 0.
        FavoriteRow(
            favorite = caller,
            categoryLabel = catLabel,
            categoryColor = catColor,
            onDirectCall = onDirectCall,
            onCallerClick = onCallerClick,
            onLookupClick = onLookupClick,
            onRemoveClick = onRemoveClick,
            onCategoryClick = onCategoryClick,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown,
            canMoveUp = canUp,
            canMoveDown = canDown,
            isFirst = i == 0,
            rank = row.rank,
            callCount = row.callCount,
        )
    }
}
