/*
 * Draws one row of a two-way chat list from the message at a given index, shown as a card bubble.
 * The message's direction decides the layout. Outgoing messages sit at the row's end with a fixed
 * container colour. Incoming ones sit at the start and use businessConsoleFieldFill(). Both
 * variants cap the bubble at 280.dp and pass the message, the shared formatter and isOutgoing to
 * WhatsApp2WayBubbleContent.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessMessageDirection
import com.example.data.model.WhatsAppBusinessMessageEntity
import com.example.ui.theme.AppShape
import java.text.SimpleDateFormat

/**
 * Every row shares items and sdf, so index must be within items or the lookup throws.
 */
internal class WhatsAppTwoWayChatItem(
    private val items: List<WhatsAppBusinessMessageEntity>,
    private val sdf: SimpleDateFormat
) {
    @Composable
    fun LazyItemScope.WhatsAppTwoWayChatItemContent(index: Int) {
        val msg = items[index]
        // Any direction other than OUTGOING is drawn as received.
        val out = msg.direction == BusinessMessageDirection.OUTGOING
        val align = if (out) Arrangement.End else Arrangement.Start
        // fillMaxWidth gives the arrangement room to push the bubble to either edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = align,
            verticalAlignment = Alignment.Top
        ) {
            if (out) {
                // Sent: green bubble aligned to the end, sharp bottom-end corner
                Card(
                    modifier = Modifier.widthIn(max = 280.dp),
                    shape = AppShape.cutCorners(
                        topStart = 14.dp,
                        topEnd = 14.dp,
                        bottomEnd = 2.dp,
                        bottomStart = 14.dp
                    ),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFF047857)
                    )
                ) {
                    WhatsApp2WayBubbleContent(msg = msg, sdf = sdf, isOutgoing = true)
                }
            } else {
                // Received: field-fill bubble aligned to the start, sharp bottom-start corner
                Card(
                    modifier = Modifier.widthIn(max = 280.dp),
                    shape = AppShape.cutCorners(
                        topStart = 14.dp,
                        topEnd = 14.dp,
                        bottomEnd = 14.dp,
                        bottomStart = 2.dp
                    ),
                    colors = CardDefaults.cardColors(
                        containerColor = businessConsoleFieldFill()
                    )
                ) {
                    WhatsApp2WayBubbleContent(msg = msg, sdf = sdf, isOutgoing = false)
                }
            }
        }
    }
}
