package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.TronType
import com.example.util.VenomVoiceSelection

/** A single tappable row showing the current voice, or a note when the phone has none. */
@Composable
private fun VenomVoiceRow(
    option: VenomVoiceSelection.Option?,
    palette: VenomPalette,
    onClick: () -> Unit,
) {
    val rowModifier = Modifier.fillMaxWidth().TronChamferSurface(
        cornerRadius = 12.dp, fill = palette.field,
        stroke = palette.accent.copy(alpha = 0.4f),
    ).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp)
    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        TronIcon(Icons.Default.VolumeUp, null, tint = palette.accent, size = 20.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("Your voice", color = palette.readoutDim, style = TronType.hudCaption)
            Text(
                if (option == null) "This phone has no voice of its own yet"
                else "${VenomVoiceSelection.warmLabel(option)} · ${
                    VenomVoiceSelection.languageName(option)
                }",
                color = palette.readout, style = TronType.body,
            )
        }
        Spacer(Modifier.width(8.dp))
        TronIcon(Icons.Default.KeyboardArrowDown, null, tint = palette.accent, size = 20.dp)
    }
}

/** The list of voices this phone offers — tap to choose, play to hear. */
@Composable
private fun VenomVoicePickerDialog(
    options: List<VenomVoiceSelection.Option>,
    selected: String,
    onSelect: (VenomVoiceSelection.Option) -> Unit,
    onPreview: (VenomVoiceSelection.Option) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = venomConsolePalette()
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp).TronChamferSurface(
            cornerRadius = 14.dp, fill = palette.panel,
            stroke = palette.accent.copy(alpha = 0.4f),
        ).padding(16.dp)) {
            Text("Your Voice", color = palette.readout, style = TronType.hudLabel)
            Spacer(Modifier.height(2.dp))
            Text(
                "This phone speaks with its own neural voices, locally. Tap a voice to choose," +
                    " the play button to hear it.",
                color = palette.readoutDim, style = TronType.caption,
            )
            Spacer(Modifier.height(10.dp))
            if (options.isEmpty()) {
                Text("Your phone has no voice of its own yet.",
                    color = palette.readoutDim, style = TronType.body)
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(options, key = { it.voiceName }) { option ->
                        PhoneVoiceListRow(
                            option = option, chosen = option.voiceName == selected,
                            palette = palette, onSelect = { onSelect(option) },
                            onPreview = { onPreview(option) },
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Text("DONE", color = palette.accent, style = TronType.hudLabel,
                    modifier = Modifier.clickable(onClick = onDismiss).padding(8.dp))
            }
        }
    }
}
