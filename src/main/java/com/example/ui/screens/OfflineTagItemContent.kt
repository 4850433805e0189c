/*
 * Renders one row of a tag list. It looks up the tag at the given index, turns its stored hex
 * string into a colour, and draws a full-width outlined card. The card's body is an
 * OfflineTagRow (below). The coroutine scope, database, preferences repository and the three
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.theme.fluid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OfflineTagItemContent(
    private val items: List<Any>,
    private val scope: CoroutineScope,
    private val db: WhoCallerDatabase,
    private val userPrefs: UserPreferencesRepository,
    private val editingTagItem: MutableState<ContactTagEntity?>,
    private val editedName: MutableState<String>,
    private val editedColorHex: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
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
            content = { OfflineTagRow(parsedColor, item, scope, db, userPrefs, editingTagItem, editedName, editedColorHex) }
        )
    }
}

/*
 * Draws one tag as a row with a small colored dot, the bold tag name and edit and delete buttons.
 * Editing does not change data here: it copies the tag into three shared states owned by the
 * caller, which presumably opens its editor from them. Deleting runs in the caller's coroutine
 * scope and removes the tag from the database first, then from the custom tag list in user
 * preferences.
 */
@Composable
private fun ColumnScope.OfflineTagRow(
    tagColor: Color,
    tag: ContactTagEntity,
    scope: kotlinx.coroutines.CoroutineScope,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository,
    editingTagItem: androidx.compose.runtime.MutableState<ContactTagEntity?>,
    editedName: androidx.compose.runtime.MutableState<String>,
    editedColorHex: androidx.compose.runtime.MutableState<String>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The weight takes all width the buttons leave over, so a long name shrinks its own area
        // while the two buttons keep their full size.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(tagColor)
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = tag.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.5.sp.fluid(),
                fontWeight = FontWeight.Bold
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // All three states are set together, seeding the editor with the tag's current name
            // and color hex.
            IconButton(onClick = {
                editingTagItem.value = tag
                editedName.value = tag.name
                editedColorHex.value = tag.colorHex
            }, modifier = Modifier.size(48.dp)) {
                EditIcon()
            }

            IconButton(onClick = {
                scope.launch(Dispatchers.IO) {
                    db.contactTagDao().deleteTag(tag)
                    // Only BUSINESS tags go to the business list; every other type, including any
                    // added later, is removed from the personal list by name.
                    if (tag.type == com.example.data.model.TagType.BUSINESS) {
                        userPrefs.deleteBusinessCustomTag(tag.name)
                    } else {
                        userPrefs.deletePersonalCustomTag(tag.name)
                    }
                }
            }, modifier = Modifier.size(48.dp)) {
                DeleteIcon()
            }
        }
    }
}
