/*
 * Renders a contact's lead status as a compact caption. The class holds the contact, and its
 * invoke operator is the composable, so an instance is called like a function inside a
 * composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.fluid

internal class LeadStatusLabel(
    private val contact: BusinessContactEntity
) {
    @Composable
    operator fun invoke() {
        // Text is white for every status, and maxLines = 1 keeps a long status on a single line.
        Text(
            contact.leadStatus,
            Modifier.padding(
                horizontal = 4.dp,
                vertical = 1.dp
            ),
            color = Color.White,
            fontSize = fluid(8.5.sp),
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
    }
}
