/*
 * Shows a quotation's number, prefixed with "[QTN] ". When the stored number is blank, it falls
 * back to "QTN-" followed by the last four characters of the phone. Example: a blank number with
 * phone 9876543210 shows "[QTN] QTN-3210".
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppTokens
import com.example.ui.theme.IndigoLight

internal class QuotationNumberLabel(
  private val contact: BusinessContactEntity,
) {
  @Composable
  operator fun invoke() {
    // takeLast returns the whole phone when it has fewer than four characters, so phone 123 gives
    // "QTN-123".
    Text(text = "[QTN] ".plus(contact.quotationNumber.ifBlank {
      "QTN-".plus(contact.phone.takeLast(4))
    }), modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), color = IndigoLight, fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.ExtraBold, maxLines = 1)
  }
}
