/*
 * Shows one SMS conversation as a full-height column capped in width: a themed header, a scrolling
 * message list and an input bar. The composable holds only UI state (the draft text, the chosen
 * SIM slot and whether the header menu is open) and hands every action back through its callback
 * parameters. Theme flags and derived phone values are computed here once and passed down to
 * ConversationHeader, ConversationMessageItem and ConversationInputBar, which do the drawing.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.data.model.CallerEntity
import com.example.data.model.SmsEntity
import com.example.ui.components.rememberTronRadianceState
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronSurface
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import com.example.util.SimManagerHelper

@Composable
fun ConversationDetailView(
    phone: String,
    displayName: String,
    senderEntity: CallerEntity? = null,
    messages: List<SmsEntity>,
    onBack: () -> Unit,
    onSendMessage: (String, Int) -> Unit,
    onCallClick: () -> Unit,
    onDeleteConversation: () -> Unit
) {
    // Keying on phone discards the draft when a different conversation is shown, while
    // rememberSaveable keeps it for the same phone across configuration changes.
    var input by rememberSaveable(phone) { mutableStateOf("") }
    // Starts at slot 1, and because it uses plain remember it is not restored after recreation,
    // unlike the draft.
    var selectedSim by remember { mutableIntStateOf(1) }
    var menuExpanded by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // Looked up once per context rather than on every recomposition.
    val sim2Capable = remember(context) { SimManagerHelper.hasSim2Cached(context) }
    // Digits and '+' only, for handing to the dialer
    val dialerNumber = remember(phone) { phone.replace(Regex("[^0-9+]"), "") }
    // The WhatsApp option counts as available only when the normalizer returns a non-blank string
    // for this phone. The check reruns only when phone changes.
    val whatsappCapable =
        remember(phone) { PhoneNumberNormalizer.formatForWhatsApp(phone).isNotBlank() }
    val isTronTheme = WhoCallerThemeStyle.isTron()
    val isCyberpunkTheme = WhoCallerThemeStyle.isCyberpunk()
    val isGoldTheme = WhoCallerThemeStyle.isGold()
    val isDarkTheme = WhoCallerThemeStyle.isDark()

    val tronState = rememberTronRadianceState(isTronTheme)

    // Jump to the newest message whenever the message count changes
    LaunchedEffect(messages.size) {
        // Because the effect is keyed on the count alone, replacing a message without changing the
        // size does not scroll. With 5 messages the target index is 4. An empty list is skipped so
        // that index -1 is never requested.
        if (messages.isNotEmpty()) {
            try {
                // A failed scroll is only logged, so the screen keeps composing.
                listState.scrollToItem(messages.size - 1)
            } catch (e: Exception) {
                SafeLog.w("MessagesScreen", "Could not scroll to the newest message", e)
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter
    ) {
        // On wide screens the 840.dp cap leaves the column centered by the Box's TopCenter
        // alignment.
        Column(
            modifier = Modifier.fillMaxSize().widthIn(max = 840.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

        // Header
        Surface(
            color = if (isTronTheme) TronSurface.copy(alpha = 0.96f)
            else MaterialTheme.colorScheme.surface,
            shadowElevation = 1.dp,
            border = if (isTronTheme) BorderStroke(1.dp, TronGold.copy(alpha = 0.45f)) else null,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Menu visibility lives in this composable, and the header changes it only through
            // onMenuExpandedChange.
            ConversationHeader(
                isTronTheme = isTronTheme,
                tronState = tronState,
                whatsappCapable = whatsappCapable,
                onBack = onBack,
                displayName = displayName,
                isCyberpunkTheme = isCyberpunkTheme,
                isGoldTheme = isGoldTheme,
                isDarkTheme = isDarkTheme,
                phone = phone,
                onCallClick = onCallClick,
                context = context,
                menuExpanded = menuExpanded,
                onMenuExpandedChange = { menuExpanded = it },
                onDeleteConversation = onDeleteConversation,
                dialerNumber = dialerNumber
            )
        }

        // Messages
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            state = listState,
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Keying by id keeps each row's state attached to its message when the list changes.
            // Compose requires these keys to be unique within the list.
            items(messages, key = { it.id }) { message ->
                ConversationMessageItem(
                    message = message,
                    isTronTheme = isTronTheme,
                    context = context
                )
            }
        }

        // Input bar
        Surface(
            color = if (isTronTheme) TronSurface.copy(alpha = 0.96f)
            else MaterialTheme.colorScheme.surface,
            shadowElevation = 2.dp,
            border = if (isTronTheme) BorderStroke(1.dp, TronGold.copy(alpha = 0.45f)) else null,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Draft and SIM slot are passed in with their setters, so the bar holds no state of
            // its own. onSendMessage is forwarded unchanged.
            ConversationInputBar(
                sim2Capable = sim2Capable,
                isTronTheme = isTronTheme,
                draftMessage = input,
                onDraftMessageChange = { input = it },
                onSendMessage = onSendMessage,
                selectedSimSlot = selectedSim,
                onSelectedSimSlotChange = { selectedSim = it }
            )
        }
        }
    }
}
