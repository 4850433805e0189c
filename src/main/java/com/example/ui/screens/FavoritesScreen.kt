/*
 * The Favorites tab: the favourite people in their saved order, each with call, move up/down and
 * remove actions, the category picker (FavoriteCategoryPickerDialog, saved by setFavoriteCategory)
 * and the caller card; a move saves the new order through the repository. The category chips
 * (FavoritesCategoryRow) narrow the list to the favourites that FavoriteCategoryLogic files under
 * the chosen category.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.FavoriteCategoryLogic
import kotlinx.coroutines.launch

@Composable
fun FavoritesScreen(
    favouriteCallers: List<CallerEntity>,
    onMoveUp: (Int) -> Unit,
    onMoveDown: (Int) -> Unit,
    onCall: (String) -> Unit,
    onCallerClick: (CallerEntity) -> Unit,
    onRemove: (CallerEntity) -> Unit,
    modifier: Modifier = Modifier,
    callerCard: (@Composable (phone: String, name: String, caller: CallerEntity?) -> Unit)? = null,
) {
    val openCard = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val prefs = remember { UserPreferencesRepository(context.applicationContext) }
    // Bumped when a favourite's category is picked, so the categories and the saved map are read again.
    var categoriesVersion by remember { mutableStateOf(0) }
    val offered = remember(categoriesVersion) { FavoriteCategoryLogic.offeredCategories(prefs.getCustomFavoriteCategoriesSync()) }
    val savedCategories = remember(favouriteCallers, categoriesVersion) { prefs.getFavoriteCategoriesMapSync() }
    var categoryFor by remember { mutableStateOf<CallerEntity?>(null) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    categoryFor?.let { caller ->
        com.example.ui.components.FavoriteCategoryPickerDialog(
            phone = caller.phone,
            displayName = caller.name,
            currentCategory = FavoriteCategoryLogic.categoryFor(caller.phone, caller.tag, savedCategories, offered),
            categories = offered,
            onResult = { chosen ->
                categoryFor = null
                if (chosen != null) scope.launch { prefs.setFavoriteCategory(caller.phone, chosen); categoriesVersion++ }
            },
            onCategoryAdded = { added -> scope.launch { prefs.addCustomFavoriteCategory(added); categoriesVersion++ } },
        )
    }
    var category by rememberSaveable { mutableStateOf(FavoritesCategoryRow.ALL_CATEGORY) }
    if (favouriteCallers.isEmpty()) {
        Text("Star a caller to keep them here.", Modifier.padding(24.dp))
        return
    }
    // Moves act on positions in the whole saved order, so each shown row keeps its index there.
    val shown = favouriteCallers.withIndex().filter { (_, caller) ->
        category == FavoritesCategoryRow.ALL_CATEGORY ||
            FavoriteCategoryLogic.categoryFor(caller.phone, caller.tag, savedCategories, offered).equals(category, ignoreCase = true)
    }
    Column(modifier.fillMaxSize()) {
        LazyRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(FavoritesCategoryRow.chipCategories(offered)) { chip ->
                FilterChip(selected = chip == category, onClick = { category = chip }, label = { Text(chip) })
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            items(shown, key = { it.value.phone }) { (index, caller) ->
                CallerListRow(
                    caller.name.ifBlank { caller.phone }, caller.phone, { onCallerClick(caller) },
                    card = callerCard?.takeIf { openCard.value == caller.phone }?.let { card -> { card(caller.phone, caller.name, caller) } },
                ) {
                    if (callerCard != null) CardToggle(openCard, caller.phone)
                    RowAction(Icons.Default.Call, "Call") { onCall(caller.phone) }
                    RowAction(Icons.Default.Label, "Category") { categoryFor = caller }
                    if (index > 0) RowAction(Icons.Default.ArrowUpward, "Move up") { onMoveUp(index) }
                    if (index < favouriteCallers.lastIndex) RowAction(Icons.Default.ArrowDownward, "Move down") { onMoveDown(index) }
                    RowAction(Icons.Default.StarBorder, "Remove from favourites") { onRemove(caller) }
                }
            }
        }
    }
}
