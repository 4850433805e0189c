/*
 * Draws one contact row in a lazy list of phonebook contacts as a bordered, clickable card. The
 * class holds the contact list, the shared list of selected phone numbers and the callback for
 * adding a lead. Compose calls invoke once per item index. It looks up the contact, works out from
 * the shared state whether the contact is selected, and uses that flag to set the border colour,
 * the click toggle and the card content.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.example.data.model.BusinessContactEntity
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppShape

internal class ImportPhonebookContactsItemContent(
    private val items: List<CallerEntity>,
    private val selectedPhones: MutableState<Set<String>>,
    private val onLeadAdded: (BusinessContactEntity) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, so the lazy list has to be sized from this same list,
        // or the lookup throws.
        val entity = items[index]
        // Selection is matched by phone string, so two contacts with the same phone number show as
        // selected together.
        val isSelected = selectedPhones.value.contains(element = entity.phone)
        var modifier: Modifier = Modifier.fillMaxWidth()
        // The panel radius works out to 1.dp × 8 = 8.dp.
        val shape: Shape = businessPanelShape(AppShape.thumbnail, 1.dp * 8)
        val colors: CardColors =
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        val border =
            BorderStroke(
                width = 1.dp,
                color = businessConsoleEdge(color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
            )
        // Toggle action is recreated only when the selection state or the contact changes
        val onClick: () -> Unit =
            remember(isSelected, entity) {
                // The toggle captures isSelected by value, so the remember keys are what stop a
                // click from acting on an outdated selection.
                PhoneSelectionToggle(isChecked = isSelected, contact = entity, selectedPhones = selectedPhones)
            }
        val clickableModifier: Modifier =
            modifier.clickable(onClick = onClick)
        Card(
            modifier = clickableModifier,
            shape = shape,
            colors = colors,
            border = border,
            content = { ContactRowContent(isChecked = isSelected, contact = entity, onLeadAdded = onLeadAdded, selectedPhones = selectedPhones)(this) },
        )
    }
}
