/*
 * Renders one tappable suggestion chip in a lazy list by picking a string by index. In Tron mode
 * it uses a cut-corner shape, and otherwise the app chip shape. A click passes the chip text and
 * the shared messageInput state to WhatsAppDirectChipClick.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.ui.components.TronCutShape
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle

class WhatsAppDirectFilterChipItem(
    private val items: List<String>,
    private val isTron: Boolean,
    private val messageInput: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must be items.size.
        val s = items[index]
        // Clipping with the drawn shape keeps the click ripple inside the chip outline. Colors
        // always use the unselected style.
        Surface(
            modifier = Modifier
                .clip(if (isTron) TronCutShape(8.dp) else AppShape.chip)
                .clickable(
                    onClick = remember(messageInput, s) { { WhatsAppDirectChipClick(s, messageInput) } }
                ),
            shape = if (isTron) TronCutShape(8.dp) else AppShape.chip,
            color = WhoCallerThemeStyle.filterChipContainer(false),
            border = WhoCallerThemeStyle.filterChipBorder(false)
        ) {
            WhatsAppDirectChipLabel(isTron, s)
        }
    }
}
