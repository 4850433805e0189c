/*
 * Renders one enquiry from an untyped item list as a card in a lazy list. The card's look depends
 * on the global Tron theme flag: either transparent with no border, or a surface card with an
 * outlined edge. The body stacks up to two text lines, each shown only when its source field has
 * content. Those lines repeat the text, sizes and padding of RequirementTextContent and
 * QuoteTextContent instead of calling them.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.EnquiryEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid

/** Card for one enquiry in the full pipeline viewer list. */
@Composable
internal fun LazyItemScope.ContactFullPipelineViewerItem(
    items: List<Any>,
    index: Int
) {
    // The list is typed as Any, so a non-EnquiryEntity at this index throws ClassCastException,
    // and index must lie within items.
    val enquiry = items[index] as EnquiryEntity
    Card(
        shape = enquiryPanelShape(AppShape.innerPanel, 12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (WhoCallerThemeStyle.isTron()) {
                Color.Transparent
            } else {
                MaterialTheme.colorScheme.surface
            },
        ),
        border = if (WhoCallerThemeStyle.isTron()) {
            null
        } else {
            BorderStroke(1.dp, enquiryConsoleEdge(MaterialTheme.colorScheme.outlineVariant))
        },
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Null, empty or whitespace-only requirements such as "  " skip the line entirely.
            if (!enquiry.requirement.isNullOrBlank()) {
                Text(
                    text = "Requirement: ${enquiry.requirement}",
                    fontSize = fluid(11.5.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
                )
            }
            // Only quotationNumber is checked here, and the amount is printed as whole units via
            // toInt() whenever a number exists.
            if (!enquiry.quotationNumber.isNullOrBlank()) {
                Text(
                    text = "Quote: ${enquiry.quotationNumber} (₹${enquiry.quotationAmount.toInt()})",
                    fontSize = AppTokens.Type.labelSm,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF059669),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
    }
}
