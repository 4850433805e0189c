/*
 * Renders parts of the messages screen: a send helper, a send icon, and a small pill that shows
 * text beside a copy icon. The helper passes the draft through MessageChatRules.outgoingText,
 * hands the result and the current index to onSend, then clears the draft. The icon reads the same
 * draft state to choose its tint. Each piece picks its styling from WhoCallerThemeStyle.isTron().
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronCutShape
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronRed
import com.example.ui.theme.tronTextSecondary
import com.example.util.MessageChatRules

/**
 * Sends only when outgoingText gives a non-empty string; otherwise onSend is not called and the
 * draft is left unchanged. The draft is cleared only after onSend returns, and the callback gets
 * the processed text, not the raw draft.
 */
private fun sendOutgoing(onSend: (String, Int) -> Unit, draft: MutableState<String>, index: MutableIntState) {
    val text = MessageChatRules.outgoingText(draft.value)
    if (text.isNotEmpty()) {
        onSend(text, index.intValue)
        draft.value = ""
    }
}

@Composable
private fun SendIcon(tron: Boolean, draft: MutableState<String>) {
    // Reading draft.value here subscribes this composable to the draft, so the tint changes as the
    // user types.
    val sendable = MessageChatRules.isSendable(draft.value)
    val tint = if (sendable) {
        if (tron) Color(0xFF07101A) else MaterialTheme.colorScheme.onPrimary
    } else {
        // When the draft is not sendable, the tint drops to 40% alpha in both themes.
        if (tron) tronTextSecondary.copy(alpha = 0.4f) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
    }
    TronIcon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", modifier = Modifier.size(AppTokens.Icon.sm), tint = tint)
}

/** OTP / slot text shown in a small pill with a copy icon. */
@Composable
fun MessagesOtpPill(
    plain: String,
    modifier: Modifier = Modifier,
) {
    val tron = WhoCallerThemeStyle.isTron()
    val ink = WhoCallerThemeStyle.filterChipContent(selected = false)
    // The plate is drawn before the clip to the 4.dp cut shape, and padding is applied last so the
    // content sits inside the plate.
    val surface = if (tron) {
        Modifier
            .tronRadiantPlate(
                4.dp,
                WhoCallerThemeStyle.filterChipContainer(selected = false),
                tronGold,
                tronGoldBright,
                tronRed,
                false,
                false,
                false,
            )
            .clip(TronCutShape(4.dp))
            .padding(horizontal = 7.dp, vertical = 3.dp)
    } else {
        // Clipping before background makes the 8% primary tint follow the chip shape.
        Modifier
            .clip(AppShape.chip)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    }
    // The caller's modifier comes before the surface, so caller padding or size wraps the whole
    // pill.
    Row(
        modifier = modifier.then(surface),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TronIcon(
            Icons.Default.ContentCopy,
            contentDescription = "Copy",
            modifier = Modifier.size(11.dp),
            tint = if (tron) ink else MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(4.dp))
        // Text and icon use the same colour. Outside the tron theme the font is monospace, so
        // every character has the same width.
        Text(
            plain,
            style = if (tron) TronType.hudCaption else MaterialTheme.typography.bodySmall.copy(fontSize = AppTokens.Type.labelSm),
            color = if (tron) ink else MaterialTheme.colorScheme.primary,
            fontFamily = if (tron) com.example.ui.theme.tronLabelFontFamily else androidx.compose.ui.text.font.FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
        )
    }
}
