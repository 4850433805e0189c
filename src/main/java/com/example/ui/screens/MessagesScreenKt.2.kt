/*
 * Builds the composer row of a conversation: a tappable SIM badge, a multi-line draft field and a
 * circular send button, each drawn in one of two visual styles chosen by tronUi. The caller owns
 * the draft text and the selected SIM slot as state objects. The code reads and writes them only
 * through the simSlot, setSimSlot, draftText and setDraftText helpers, so the row recomposes when
 * they change. A tap on send hands the callback and both state objects to sendDraft. The button is
 * enabled only while MessageChatRules.isSendable accepts the current draft.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.components.TronCutShape
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText
import com.example.ui.theme.TronType
import com.example.util.MessageChatRules

// Input row of the conversation view: the SIM selector, the draft text field and the send button.
@Composable
private fun ConversationInputRow(
    dualSim: Boolean,
    tronUi: Boolean,
    draftState: MutableState<String>,
    onSend: (String, Int) -> Unit,
    simState: MutableIntState,
) {
    // The row fills the available width, and the text field's weight of 1 gives it all the width
    // that the SIM badge, the two spacers and the send button leave over.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 48dp minimum height and width keep the badge a usable touch target, even though the
        // visible chip inside it is smaller.
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .widthIn(min = 48.dp)
                .clickable {
                    // On a single-SIM device the tap is still accepted but changes nothing, so the
                    // badge keeps showing whatever slot the state already holds.
                    if (dualSim) {
                        // The toggle maps 1 to 2 and every other value to 1. A state holding 2
                        // goes to 1, and so does a state holding 0.
                        setSimSlot(simState, if (simSlot(simState) == 1) 2 else 1)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Both styles colour slot 2 with IndigoLight. The tron style draws a cut-corner
            // glowing plate, and the other style draws a rounded translucent chip.
            if (tronUi) {
                // This is evaluated once so that the plate's glass, edge and progress colours and
                // the label colour all switch together.
                val tronSim2 = simSlot(simState) == 2
                Box(
                    modifier = Modifier
                        .tronRadiantPlate(
                            cornerCut = 6.dp,
                            glass = if (tronSim2) IndigoLight.copy(alpha = 0.22f) else TronGold.copy(alpha = 0.16f),
                            edge = if (tronSim2) IndigoLight else TronGold,
                            progress = if (tronSim2) IndigoLight else TronGoldBright,
                            glowTint = TronRed,
                            edgeGlint = false,
                        )
                        .clip(TronCutShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                ) {
                    // Only slot 2 is labelled "SIM 2"; any other stored value reads "SIM 1".
                    Text(
                        text = if (simSlot(simState) == 2) "SIM 2" else "SIM 1",
                        color = if (tronSim2) IndigoLight else TronGoldBright,
                        style = TronType.hudCaption,
                    )
                }
            } else {
                Box(
                    modifier = Modifier
                        .clip(AppShape.chip)
                        .background(
                            if (simSlot(simState) == 2) {
                                IndigoLight.copy(alpha = 0.15f)
                            } else {
                                // Slot 1 uses the theme's primary colour at 15% alpha, which
                                // matches the primary-coloured label drawn on top of it.
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                            },
                        )
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                ) {
                    Text(
                        text = if (simSlot(simState) == 2) "SIM 2" else "SIM 1",
                        color = if (simSlot(simState) == 2) IndigoLight else MaterialTheme.colorScheme.primary,
                        fontSize = AppTokens.Type.labelSm,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.width(6.dp))
        // The field shows exactly what draftText returns. Every edit goes back through
        // setDraftText, so the state decides what the field displays next.
        val draftValue = draftText(draftState)
        val fieldShape = if (tronUi) TronCutShape(10.dp) else AppShape.card
        // The focused and unfocused container and text colours are identical, so in both styles
        // focusing the field changes only the border colour.
        val inputColors = if (tronUi) {
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = TronText,
                unfocusedTextColor = TronText,
                focusedContainerColor = TronSurface.copy(alpha = 0.92f),
                unfocusedContainerColor = TronSurface.copy(alpha = 0.92f),
                focusedBorderColor = TronGoldBright,
                unfocusedBorderColor = TronGold.copy(alpha = 0.45f),
            )
        } else {
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                focusedContainerColor = MaterialTheme.colorScheme.surface,
                unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
            )
        }
        // With maxLines of 4, the field grows with the draft up to four lines and scrolls beyond
        // that.
        OutlinedTextField(
            value = draftValue,
            onValueChange = { setDraftText(draftState, it) },
            modifier = Modifier.weight(1f),
            placeholder = { Text(stringResource(R.string.message_hint)) },
            maxLines = 4,
            shape = fieldShape,
            colors = inputColors,
        )
        Spacer(Modifier.width(6.dp))
        // canSend sets the enabled flag, and the background repeats the same isSendable check on
        // the same draft. This way the fill colour and the enabled state always agree: primary or
        // gold when sendable, a surface-variant colour when not.
        val canSend = MessageChatRules.isSendable(draftText(draftState))
        // The click passes the state objects rather than captured values, so sendDraft sees the
        // draft and SIM slot as they are at the moment of the tap.
        IconButton(
            onClick = { sendDraft(onSend, draftState, simState) },
            modifier = Modifier
                .size(AppTokens.Icon.xxl)
                .clip(CircleShape)
                .background(
                    if (MessageChatRules.isSendable(draftText(draftState))) {
                        if (tronUi) TronGold else MaterialTheme.colorScheme.primary
                    } else {
                        if (tronUi) TronSurfaceVariant else MaterialTheme.colorScheme.surfaceVariant
                    },
                ),
            enabled = canSend,
        ) {
            // The icon receives the draft state itself rather than the computed canSend flag.
            SendArrowIcon(tronUi = tronUi, draftState = draftState)
        }
    }
}
