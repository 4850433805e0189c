/*
 * Builds a voice-picking panel: a bevelled surface covering most of the screen holds a title block
 * with a close button above either a hint or a scrolling list of voices. Selecting, previewing and
 * closing go straight to the callbacks. The caller therefore owns the chosen voice and whether the
 * dialog is shown, and every row receives the same selectedVoice string.
 */
package com.example.ui.components

import android.speech.tts.Voice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronType

// Content of the voice picker dialog: header, close button and the voice list.
@Composable
private fun VenomVoicePickerContent(
    palette: VenomPalette,
    list: List<Voice>,
    selectedVoice: String,
    onSelect: (Voice) -> Unit,
    onPreview: (Voice) -> Unit,
    onClose: () -> Unit,
) {
    // TronChamferSurface yields a Modifier sized to 92% of the width and 82% of the height.
    // Padding is chained after it, so the fill and border reach the edge while the content sits
    // 16dp inside.
    val body = TronChamferSurface(
        modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.82f),
        bevel = 18.dp,
        fill = palette.plate,
        border = palette.accent.copy(alpha = 0.7f),
        borderWidth = 1.dp,
    ).padding(16.dp)
    Column(modifier = body, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title text all width left after the spacer and close button, so
            // long text wraps instead of pushing the button out.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Choose your voice", color = palette.readout, style = TronType.displayName)
                Text(
                    "Pick the voice that calls you, and hear it first.",
                    color = palette.readoutDim,
                    style = TronType.body,
                )
            }
            Spacer(Modifier.width(8.dp))
            TronIconButton(
                onClick = onClose,
                icon = Icons.Filled.Close,
                description = "Close the voice list",
                accent = palette.accent,
            )
        }
        Spacer(Modifier.height(14.dp))
        // With no voices, guidance text replaces the list rather than showing an empty area.
        if (list.isEmpty()) {
            Text(
                text = "This phone has not got a voice of its own yet. Add a speech " +
                    "voice in your phone settings, and it will appear here straight away.",
                color = palette.readoutBody,
                style = TronType.body,
            )
        } else {
            // weight(1f) makes the list take the height left in the bounded panel and scroll
            // within it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each row gets its position plus unchanged callbacks.
                itemsIndexed(list) { index, tile ->
                    VenomVoicePickerItem(
                        index = index,
                        tile = tile,
                        selectedVoice = selectedVoice,
                        palette = palette,
                        onSelect = onSelect,
                        onPreview = onPreview,
                    )
                }
            }
        }
    }
}
