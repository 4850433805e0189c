/*
 * Renders one row of a tag list. It looks up the tag at the given index, turns its stored hex
 * string into a colour, and draws a full-width outlined card. The card's body is an
 * OfflineTagEditContent. The coroutine scope, database, preferences repository and the three
 * MutableState holders go to that content unchanged. Every row therefore shares the same edit
 * state: the tag being edited, its draft name and its draft colour.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ContactTagEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.theme.AppShape
import com.example.ui.theme.GreenLight

import kotlinx.coroutines.CoroutineScope

class OfflineTagItemContent(
    private val items: List<Any>,
    private val scope: CoroutineScope,
    private val db: WhoCallerDatabase,
    private val userPrefs: UserPreferencesRepository,
    private val editingTagItem: MutableState<ContactTagEntity?>,
    private val editedName: MutableState<String>,
    private val editedColorHex: MutableState<String>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast requires every entry of items to be a ContactTagEntity; any other type throws
        // ClassCastException and fails composition of the row.
        val item = items[index] as ContactTagEntity

        // Falls back to the default tag colour when the stored hex cannot be parsed
        val parsedColor = try {
            // parseColor accepts forms such as #RRGGBB or #AARRGGBB; a malformed or unknown string
            // throws IllegalArgumentException, caught below.
            Color(android.graphics.Color.parseColor(item.colorHex))
        } catch (e: Exception) {
            GreenLight
        }

        val headerShape = businessPanelShape(AppShape.thumbnail, 8.dp)
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = headerShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, businessConsoleEdge(MaterialTheme.colorScheme.outlineVariant)),
            content = OfflineTagEditContent(parsedColor, item, scope, db, userPrefs, editingTagItem, editedName, editedColorHex)
        )
    }
}
