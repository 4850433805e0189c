/*
 * Draws a bold quote line that combines the quotation number with the amount, converted by toInt()
 * for whole-unit display.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.EnquiryEntity
import com.example.ui.theme.AppTokens

@Composable
internal fun QuoteTextContent(
    enquiry: EnquiryEntity
) {
    // Nothing is checked here, whereas the pipeline item shows this same line only when
    // quotationNumber is non-blank.
    Text(
        text = "Quote: ${enquiry.quotationNumber} (₹${enquiry.quotationAmount.toInt()})",
        fontSize = AppTokens.Type.labelSm,
        fontWeight = FontWeight.Bold,
        color = Color(0xFF059669),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
