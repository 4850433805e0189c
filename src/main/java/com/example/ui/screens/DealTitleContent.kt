/*
 * Renders a deal's heading block as an object that implements @Composable () -> Unit, so an
 * instance can fill any composable slot directly. Invoking it reads the held deal on each
 * composition. The first line always shows a heading, and an optional second line shows text taken
 * from the scope or from the notes.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.BusinessContactEntity

/**
 * DealTitleContent composes the top title and optional scope as follows:
 * - Displays the deal title in a bold, single-line text.
 * - Displays the project scope, or the quotation notes when the scope is blank,
 *   if either of them is not blank.
 */
class DealTitleContent(
    private val deal: BusinessContactEntity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank or whitespace-only title falls back to the fixed label, and the single line
            // with an ellipsis keeps the heading to one row.
            Text(
                "🤝 ${deal.dealTitle.ifBlank { "Commercial Agreement & Service Contract" }}",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The spacer sits inside this check, so no gap is added when both fields are blank.
            if (deal.projectScope.isNotBlank() || deal.quotationNotes.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                // Scope takes priority: with scope "  " and notes "Net 30", the text shown is "Net
                // 30".
                Text(
                    deal.projectScope.ifBlank { deal.quotationNotes },
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
