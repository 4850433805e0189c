/*
 * Renders one transcript entry of the voice dialog as a chamfered bubble: the entry at `index` is
 * looked up, its sender decides alignment, colours and caption, and the message text follows.
 * Assistant entries can also show tappable call chips, one for a single suggested number and one
 * per candidate contact. Every chip reports taps through `onDirectCall` with a phone number and an
 * optional name, so placing the call is left to the caller.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle

/**
 * One chat bubble of the voice dialog transcript, with optional call chips
 * for assistant replies.
 */
@Composable
fun VenomAiVoiceMessageItem(
    items: List<VenomChatMessage>,
    index: Int,
    energy: Color,
    fieldFill: Color,
    accent: Color,
    readoutBody: Color,
    onDirectCall: (String, String?) -> Unit,
) {
    // `index` must lie inside `items`; an out-of-range value makes the list lookup throw instead
    // of drawing an empty bubble.
    val message = items[index]
    // The match is exact and case-sensitive, so any other sender value, including "user", is drawn
    // as an assistant reply.
    val fromUser = message.sender == "USER"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // User bubbles get a translucent energy tint (alpha 0.22) with a solid energy outline;
        // assistant bubbles use `fieldFill` with the accent outline at alpha 0.45.
        val bubbleFill = if (fromUser) energy.copy(alpha = 0.22f) else fieldFill
        val bubbleStroke = if (fromUser) energy else accent.copy(alpha = 0.45f)
        // The bubble takes 88% of the row width, so the Row arrangement pushes it right for the
        // user and left for the assistant, leaving a 12% gap on the other side.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .TronChamferSurface(
                    10.dp,
                    bubbleFill,
                    bubbleStroke,
                    1.dp,
                )
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            // The weighted caption fills the header row's whole width.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (fromUser) "YOU" else "⚡ VENOM AI",
                    modifier = Modifier.weight(1f),
                    color = if (fromUser) energy else accent,
                    style = TronType.hudCaption,
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = message.text,
                color = readoutBody,
                style = TronType.body,
            )
            // Copying the property into a local lets the `isNullOrBlank` check smart-cast it to a
            // non-null String, which the click lambda then passes to `onDirectCall`.
            val actionPhone = message.callActionPhone
            // A number that is only whitespace, such as "  ", counts as absent, so no chip is
            // shown.
            if (!fromUser && !actionPhone.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .background(
                            WhoCallerThemeStyle.filterChipContainer(false),
                            AppShape.chip,
                        )
                        .border(
                            WhoCallerThemeStyle.filterChipBorder(false),
                            AppShape.chip,
                        )
                        .clickable { onDirectCall(actionPhone, message.callActionName) }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    // The name is used whenever it is non-null; for example, a null name with
                    // phone "555" gives the label "📞 Call 555".
                    Text(
                        text = "📞 Call ${message.callActionName ?: message.callActionPhone}",
                        color = WhoCallerThemeStyle.filterChipContent(false),
                        style = TronType.hudCaption,
                    )
                }
            }
            // This check is separate from the single-number chip, so one assistant message can
            // show both kinds of chip.
            if (!fromUser && message.candidateContacts.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                // Contacts get one chip each, stacked in list order with 4dp below each chip; a
                // duplicate entry gets its own chip.
                message.candidateContacts.forEach { contact ->
                    Box(
                        modifier = Modifier
                            .padding(bottom = 4.dp)
                            .background(
                                WhoCallerThemeStyle.filterChipContainer(false),
                                AppShape.chip,
                            )
                            .border(
                                WhoCallerThemeStyle.filterChipBorder(false),
                                AppShape.chip,
                            )
                            .clickable { onDirectCall(contact.phoneNumber, contact.name) }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    ) {
                        Text(
                            text = "📞 ${contact.name}",
                            color = WhoCallerThemeStyle.filterChipContent(false),
                            style = TronType.hudCaption,
                        )
                    }
                }
            }
        }
    }
}
