/*
 * Renders one template row of a lazy list. It takes the template at the given index and draws it
 * in a full-width card with a faint outline, leaving the inside to TemplateCardContent. The edit
 * and delete callbacks are passed down unchanged.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.model.MarketingTemplateEntity
import com.example.ui.theme.AppShape

private class TemplateItemContent(
    private val items: List<MarketingTemplateEntity>,
    private val onEditTemplate: (MarketingTemplateEntity) -> Unit,
    private val onDeleteTemplate: (MarketingTemplateEntity) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an index out of range throws.
        val template = items[index]
        // The border uses outlineVariant at 60% alpha before businessConsoleEdge, so it is fainter
        // than the recipient card's full-alpha edge. The shape uses the innerPanel token with
        // 12dp, compared with chip and 8dp there.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = businessPanelShape(AppShape.innerPanel, 12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(
                1.dp,
                businessConsoleEdge(
                    MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
                )
            )
        ) {
            TemplateCardContent(
                entity = template,
                onEditTemplate = onEditTemplate,
                onDeleteTemplate = onDeleteTemplate
            )
        }
    }
}
