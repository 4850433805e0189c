/*
 * Draws a category label, appending the message count only when it is positive, in bold when
 * selected and medium weight otherwise.
 */
package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.ui.theme.fluid

internal class CategoryLabelContent(
    private val count: Int,
    private val cat: SmsCategory,
    private val isSelected: Boolean
) {
    @Composable
    operator fun invoke() {
        // A count of 3 gives "<label> (3)"; a count of zero or below shows just the label.
        Text(
            text = if (count > 0) "${cat.label} ($count)" else cat.label,
            fontSize = 11.5.sp.fluid(),
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
