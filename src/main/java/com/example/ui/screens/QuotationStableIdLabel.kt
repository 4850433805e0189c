/*
 * Shows a quotation card's stable id. It uses the same CrmPipelineBoard builder as the lead card,
 * but with the "QUOT" prefix and the quotation number in the slot where leads pass crmUniqueId.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.fluid
import com.example.util.CrmPipelineBoard

internal class QuotationStableIdLabel(
  private val contact: BusinessContactEntity,
) {
  @Composable
  operator fun invoke() {
    // The id is computed again on every recomposition, because the call is not wrapped in
    // remember.
    Text(text = CrmPipelineBoard.stableCardId("QUOT", contact.phone, contact.quotationNumber, contact.name), modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 8.5.sp.fluid(), fontWeight = FontWeight.Bold)
  }
}
