/*
 * Composable content object that draws one caller's notes as a small padded text block, so a fixed
 * caller can fill a composable slot lambda.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallerEntity

/**
 * NoteTextContent - Lambda for note text content.
 */
class NoteTextContent(
    private val caller: CallerEntity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The full notes string is shown, with no line limit or overflow handling set here.
        Text(
            text = caller.notes,
            fontSize = 12.5.sp,
            color = Color(0xFF92400E),
            lineHeight = 17.sp,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        )
    }
}
