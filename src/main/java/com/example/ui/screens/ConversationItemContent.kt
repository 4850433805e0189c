/*
 * Renders one entry of a lazy list as a chat bubble. The entry at the given index is cast to a
 * message, and the message's direction sets its alignment, corner shape, fill and outline. When
 * tronMode is set, the bubble uses a cut shape with red and gold accents; otherwise it uses
 * Material theme colors. The list, mode flag and context are fixed per instance, so only the index
 * changes between calls. Tapping a bubble copies its text through CopyMessageAction, and
 * ConversationBubbleContent draws what sits inside the bubble.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.model.SmsEntity
import com.example.ui.components.TronCutShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurface

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ConversationItemContent(
    private val items: List<Any?>,
    private val tronMode: Boolean,
    private val context: Context
) {
    @Composable
    internal operator fun invoke(scope: LazyItemScope, i: Int) {
        @Suppress("UNCHECKED_CAST")
        val msg = items[i] as SmsEntity
        val isIncoming = msg.isIncoming
        val actualIsSent = (!isIncoming)
        // Builds a new 12-hour formatter on each call, using the device locale, so a message
        // stamped at 14:05 local time shows 02:05 with the locale's afternoon marker.
        val dateTimeStr =
            SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(msg.timestamp))

        // Incoming messages sit against the start edge and sent ones against the end edge.
        val bubbleAlignment = when {
            isIncoming  -> Arrangement.Start
            actualIsSent -> Arrangement.End
            else        -> Arrangement.Start
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = bubbleAlignment,
            verticalAlignment = Alignment.Top
        ) {
            val bubbleShape = if (tronMode) {
                // Cyber-cut parallelogram chat bubble
                TronCutShape(cut = 10.dp)
            } else {
                // The corner nearest the sender stays sharp
                RoundedCornerShape(
                    topStart = 14.dp,
                    topEnd = 14.dp,
                    bottomStart = if (isIncoming) 2.dp else 14.dp,
                    bottomEnd = if (isIncoming) 14.dp else 2.dp
                )
            }
            // In Tron mode, incoming bubbles get a nearly opaque surface and sent ones a faint
            // gold wash; otherwise sent bubbles take the theme's primary color.
            val bubbleContainerColor = if (tronMode) {
                if (isIncoming) TronSurface.copy(alpha = 0.94f)
                else TronGold.copy(alpha = 0.14f)
            } else {
                if (isIncoming) MaterialTheme.colorScheme.surface
                else MaterialTheme.colorScheme.primary
            }
            // Every Tron bubble has a 1dp outline, red for incoming and gold for sent; outside
            // Tron mode, only incoming bubbles get an outline.
            val bubbleBorder = if (tronMode) {
                if (isIncoming) BorderStroke(1.dp, TronRed.copy(alpha = 0.45f))
                else BorderStroke(1.dp, TronGold.copy(alpha = 0.60f))
            } else {
                if (isIncoming) BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant) else null
            }
            // Caps the bubble width at 280dp, so long messages wrap instead of spanning the whole
            // row.
            val bubbleModifier = Modifier.widthIn(max = 280.dp)
            // Keyed on context and message, so the same action object survives recomposition and
            // is rebuilt only when either one changes.
            val bubbleOnLongClick = remember(context, msg) { CopyMessageAction(context, msg) }

            Surface(
                modifier = bubbleModifier.clickable(onClick = bubbleOnLongClick),
                shape = bubbleShape,
                color = bubbleContainerColor,
                border = bubbleBorder
            ) {
                // Draws the body and time inside the styled bubble, using the sent flag and
                // formatted time computed above.
                ConversationBubbleContent(tronMode, actualIsSent, msg, context, dateTimeStr)
            }
        }
    }
}
