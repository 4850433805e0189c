/*
 * Draws a chat recipient's badge label in small bold text with a little padding, its size passed
 * through fluid.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.fluid

internal class StartNewChatBadgeText(private val item: ChatRecipientItem) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = item.badge,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
            color = if (item.isStaff) MaterialTheme.colorScheme.primary else Color.White,
            fontSize = fluid(8.5.sp),
            fontWeight = FontWeight.Bold
        )
    }
}
