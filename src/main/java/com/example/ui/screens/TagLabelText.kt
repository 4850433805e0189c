/*
 * Draws a small bold tag label in an accent color, as an object that can be passed wherever a
 * no-argument composable lambda is expected.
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

import com.example.ui.theme.fluid

internal class TagLabelText(private val tagLabel: String, private val accentColor: Color) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        // The 8.5 sp size goes through fluid before use, and the padding keeps the text 6 dp from
        // the sides and 2 dp from the top and bottom.
        Text(tagLabel, color = accentColor, fontSize = fluid(8.5.sp), fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}
