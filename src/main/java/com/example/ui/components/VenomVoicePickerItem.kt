/*
 * Renders one voice-picker row by index. The row is marked chosen when its id equals
 * chosenVoiceId.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.util.VenomVoiceSelection

@Composable
fun VenomVoicePickerItem(
    scope: LazyItemScope,
    index: Int,
    items: List<VenomVoiceSelection.Option>,
    chosenVoiceId: String?,
    palette: VenomPalette,
    onPick: (VenomVoiceSelection.Option) -> Unit,
    onPreview: (VenomVoiceSelection.Option) -> Unit
) {
    val option = items[index]
    val isChosen = option.id == chosenVoiceId
    VenomVoiceOptionRow(
        option = option,
        isChosen = isChosen,
        palette = palette,
        onClick = remember(onPick, option) { { onPick(option) } },
        onPreview = remember(onPreview, option) { { onPreview(option) } }
    )
}
