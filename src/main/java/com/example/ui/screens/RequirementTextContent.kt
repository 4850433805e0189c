/*
 * Draws an enquiry's requirement as one labelled line in the variant colour, with its font size
 * passed through fluid.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.EnquiryEntity
import com.example.ui.theme.fluid

@Composable
internal fun RequirementTextContent(
    enquiry: EnquiryEntity
) {
    // Draws unconditionally, whereas the pipeline item shows this same line only after an
    // isNullOrBlank check.
    Text(
        text = "Requirement: ${enquiry.requirement}",
        fontSize = fluid(11.5.sp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
    )
}
