/*
 * Draws an enquiry button's inner content: a small white question-answer icon, a 3 dp gap, then a
 * bold white label. The label reads "+ Enquiry" while hasEnquiry is false and "Enquiry" once it is
 * true. As a RowScope extension it can only be called inside a Row's content.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens

@Composable
private fun RowScope.EnquiryButtonContent(hasEnquiry: Boolean) {
    TronIcon(
        imageVector = Icons.Default.QuestionAnswer,
        contentDescription = "Add Enquiry",
        modifier = Modifier.size(AppTokens.Icon.xs),
        tint = Color.White
    )
    Spacer(modifier = Modifier.width(3.dp))
    // The label is held to one line and ends in an ellipsis when the button is too narrow, so it
    // never wraps.
    Text(
        text = if (hasEnquiry) "Enquiry" else "+ Enquiry",
        fontSize = AppTokens.Type.labelSm,
        fontWeight = FontWeight.Bold,
        color = Color.White,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
