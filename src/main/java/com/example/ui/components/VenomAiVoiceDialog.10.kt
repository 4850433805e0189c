/*
 * Draws one selectable voice choice and provides plain setters for Compose state holders. The row
 * picks its fill, border and check mark from `selected` and builds its text from
 * `VenomVoiceSelection`. A tap anywhere on the row calls `onSelect`, while the speaker button
 * calls `onPreview`. Each setter only assigns the value into the holder it is given.
 */
package com.example.ui.components

import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronType
import com.example.util.VenomVoiceSelection

// ---------------- one voice row ----------------

@Composable
private fun VenomVoiceOptionRow(
    option: VenomVoiceSelection.Option,
    selected: Boolean,
    palette: VenomPalette,
    onSelect: () -> Unit,
    onPreview: () -> Unit,
) {
    // A selected row gets a 16% accent tint, and an unselected one uses the plain field colour.
    val container = if (selected)
        palette.accent.copy(alpha = 0.16f)
    else
        palette.field
    // The border is full accent when selected and 40% accent otherwise, so the selection still
    // shows against similar fills.
    val border = if (selected)
        palette.accent
    else
        palette.accent.copy(alpha = 0.4f)
    // `clickable` comes before `padding`, so the padded area inside the chamfer also takes taps.
    Row(
        modifier = TronChamferSurface(
            modifier = Modifier.fillMaxWidth(),
            cut = 12.dp,
            fill = container,
            stroke = border,
            strokeWidth = 1.dp,
        ).clickable(onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box keeps a fixed 28dp even when no check is drawn, so the labels line up across
        // selected and unselected rows.
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            if (selected) {
                TronIcon(
                    vector = Icons.Default.Check,
                    contentDescription = null,
                    tint = palette.accent,
                    size = 20.dp,
                )
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // With weight 1f the text column takes the leftover width, which keeps the preview button
        // at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = VenomVoiceSelection.warmLabel(option),
                color = palette.readout,
                style = TronType.body,
            )
            // The language name and voice note are joined with a middle dot, for example "English
            // · Warm".
            Text(
                text = "${VenomVoiceSelection.languageName(option)} · ${VenomVoiceSelection.voiceNote(option)}",
                color = palette.readoutDim,
                style = TronType.hudCaption,
            )
            Text(
                text = option.engineName,
                color = palette.readoutDim.copy(alpha = 0.7f),
                style = TronType.hudCaption,
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The nested button handles its own tap with `onPreview`, so hearing a voice does not
        // select it.
        TronIconButton(
            onClick = onPreview,
            icon = Icons.Default.VolumeUp,
            contentDescription = "Hear this voice",
            contentTint = palette.accent,
            size = 20.dp,
        )
    }
}

// -- small Compose state setters -----------------------

private fun setWaveLevel(holder: MutableFloatState, value: Float) {
    holder.floatValue = value
}

/**
 * Passing null only drops the reference, because nothing here calls `destroy` on the old
 * recognizer.
 */
private fun setRecognizer(holder: MutableState<SpeechRecognizer?>, value: SpeechRecognizer?) {
    holder.value = value
}

private fun setSpeech(holder: MutableState<TextToSpeech?>, value: TextToSpeech?) {
    // Replacing the engine here does not call `shutdown` on the previous `TextToSpeech`.
    holder.value = value
}

private fun setScreenState(holder: MutableState<VoiceScreenState>, value: VoiceScreenState) {
    holder.value = value
}

private fun setRoute(holder: MutableState<VenomVoiceSelection.Route?>, value: VenomVoiceSelection.Route?) {
    holder.value = value
}

private fun setTranscript(holder: MutableState<String>, value: String) {
    holder.value = value
}
