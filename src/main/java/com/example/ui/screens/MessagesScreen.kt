/*
 * Shows SMS messages either as a searchable, category-filtered list of threads or, once a phone is
 * selected, as one conversation, and also lays out a contact action page for a sender.
 * MessagesScreen keeps four saveable pieces of UI state: the selected phone, whether search is
 * open, the query and the category. The selected phone alone decides between list and detail mode,
 * and the back handler unwinds the four states one layer per press. In list mode messages are
 * grouped into threads by canonical address, then filtered by the query and by SmsClassifier for
 * the chosen category; tapping a row stores that thread's raw address as the selected phone. In
 * detail mode the messages are matched against that phone, a display name is resolved, and the
 * outer callbacks are bound to the phone before reaching ConversationDetailView, while
 * PremiumConversationActionPage derives theme colors and flag state from a CallerEntity to choose
 * which action rows appear.
 */
package com.example.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.GppGood
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallerEntity
import com.example.data.model.SmsEntity
import com.example.data.repository.MessageThreadMatcher
import com.example.ui.CloudBackupInfo
import com.example.ui.components.rememberTronRadianceState
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.PhoneNumberNormalizer
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.runtime.MutableState
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableIntStateOf
import com.example.ui.theme.TronSurface
import com.example.util.SafeLog
import com.example.util.SimManagerHelper
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.example.R
import com.example.ui.components.TronConsoleMenuContent
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.TronRadianceAnchor
import com.example.ui.components.TronRadianceState
import com.example.ui.components.tronRadiantBloomStack
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.BusinessTeal
import com.example.ui.theme.GreenContainerLight
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.WhatsAppGreen
import com.example.util.CallerAvatarHelper
import com.example.util.ProfilePhotoHelper
import com.example.util.WhatsAppCloudApiService
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ContentCopy
import com.example.ui.components.TronCutShape
import com.example.util.MessageChatRules
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.graphics.Shape
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.window.Dialog
import com.example.ui.components.TronDeckRadarRing
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.ui.theme.TronSurfaceVariant

/**
 * Test tags attached to the two WhatsApp list rows on the action page, so UI tests can find those
 * rows without relying on their visible text.
 */
const val MESSAGES_WHATSAPP_PILL_TAG = "messages_conversation_whatsapp_pill"
const val MESSAGES_WHATSAPP_BUSINESS_PILL_TAG = "messages_conversation_whatsapp_business_pill"

/**
 * onSendMessage receives (phone, text, simSlot) and onCallClick receives (phone, displayName);
 * both are called with the open conversation's phone, never a list row's. The nullable callbacks
 * are invoked with ?.invoke, so passing null turns the matching action into a no-op, apart from
 * the screen's own state change after a delete.
 */
@Composable
fun MessagesScreen(
    messages: List<SmsEntity>,
    callers: Map<String, CallerEntity> = emptyMap(),
    initialPhone: String? = null,
    cloudBackupInfo: CloudBackupInfo = CloudBackupInfo(),
    onSendMessage: (String, String, Int) -> Unit,
    onCallClick: (String, String) -> Unit,
    onDeleteConversation: ((String) -> Unit)? = null,
    onMarkAsRead: ((String) -> Unit)? = null,
    onBackupClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val isTron = WhoCallerThemeStyle.isTron()
    val isCyberpunk = WhoCallerThemeStyle.isCyberpunk()
    val isGold = WhoCallerThemeStyle.isGold()
    val isDark = WhoCallerThemeStyle.isDark()
    val radianceState = rememberTronRadianceState(isTron)

    // rememberSaveable keeps these values across configuration changes and recreation, so
    // initialPhone only seeds the first composition; later changes reach this state through the
    // LaunchedEffect below.
    var selectedConversationPhone by rememberSaveable { mutableStateOf(initialPhone) }
    var isSearchActive by rememberSaveable { mutableStateOf(false) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var selectedCategory by rememberSaveable { mutableStateOf(SmsCategory.INBOX) }

    // Keyed on initialPhone, so a new non-blank phone reopens a conversation even after the user
    // closed one. A null or blank value is ignored, which means clearing initialPhone never closes
    // an open conversation.
    LaunchedEffect(initialPhone) {
        if (!initialPhone.isNullOrBlank()) {
            selectedConversationPhone = initialPhone
        }
    }

    // Back first closes the open conversation, then search, then the query, then resets the category.
    BackHandler(
        enabled = selectedConversationPhone != null || isSearchActive ||
            searchQuery.isNotBlank() || selectedCategory != SmsCategory.INBOX
    ) {
        // Each press clears exactly one layer, in the same order as the enabled condition above,
        // so the handler turns itself off once everything is at its default and back falls through
        // to outer handlers. Example: with a conversation open, search shown, query "bob" and
        // category OTP, four presses close the conversation, hide the search field (the list stays
        // filtered by "bob"), clear the query, and then return to INBOX.
        if (selectedConversationPhone != null) {
            selectedConversationPhone = null
        } else if (isSearchActive) {
            isSearchActive = false
        } else if (searchQuery.isNotBlank()) {
            searchQuery = ""
        } else if (selectedCategory != SmsCategory.INBOX) {
            selectedCategory = SmsCategory.INBOX
        }
    }

    if (selectedConversationPhone != null) {
        // A delegated var cannot be smart-cast, so the value is copied into a local val right
        // after the null check; every lambda below captures this fixed phone.
        val phone = selectedConversationPhone!!

        // Keyed on phone, so a conversation is marked read once when it opens, not on every
        // recomposition.
        LaunchedEffect(phone) {
            onMarkAsRead?.invoke(phone)
        }

        // Recomputed only when the message list or phone changes. The thread is sorted oldest
        // first, in chat order, and MessageThreadMatcher decides which differently formatted
        // addresses count as the same thread.
        val threadMessages = remember(messages, phone) {
            messages
                .filter { MessageThreadMatcher.belongsToThread(it.address, phone) }
                .sortedBy { it.timestamp }
        }

        // Tries the phone exactly as stored, then its normalized form, so callers keyed either way
        // are found.
        val caller = callers[phone] ?: callers[PhoneNumberNormalizer.normalize(phone)]
        // Placeholder names and names that are just the number fall back to the sender name, then the formatted number.
        val displayName = caller?.name
            ?.takeIf {
                // A caller name is rejected if it is blank, one of these placeholders (compared
                // case-insensitively), or the phone itself in another format according to
                // isSameNumber.
                it.isNotBlank() &&
                    !it.equals("Unknown", ignoreCase = true) &&
                    !it.equals("Unknown Caller", ignoreCase = true) &&
                    !it.equals("Unknown Number", ignoreCase = true) &&
                    !it.equals("Private Number", ignoreCase = true) &&
                    !PhoneNumberNormalizer.isSameNumber(it, phone)
            }
            ?: threadMessages.firstOrNull { message ->
                val sender = message.senderName
                // The fallback takes the sender name of the oldest message that has a usable one,
                // because the thread is sorted ascending. There is no same-number check here, so a
                // sender name that is just the number can still win. If nothing qualifies, the
                // formatted number is used, and "Unknown Caller" only when formatting yields
                // blank.
                !sender.isNullOrBlank() &&
                    !sender.equals("Unknown", ignoreCase = true) &&
                    !sender.equals("Unknown Caller", ignoreCase = true) &&
                    !sender.equals("Unknown Number", ignoreCase = true) &&
                    !sender.equals("Private Number", ignoreCase = true)
            }?.senderName
            ?: PhoneNumberNormalizer.formatDisplay(phone).ifBlank { "Unknown Caller" }

        // Arguments are positional: close, send, call and delete lambdas follow the message list,
        // and each closes over phone so the detail view never has to pass it back.
        ConversationDetailView(
            phone,
            displayName,
            caller,
            threadMessages,
            { selectedConversationPhone = null },
            { text, simSlot -> onSendMessage(phone, text, simSlot) },
            { onCallClick(phone, displayName) },
            {
                // The selection is cleared even when onDeleteConversation is null, so delete
                // always returns to the list.
                onDeleteConversation?.invoke(phone)
                selectedConversationPhone = null
            },
        )
    } else {
        // One thread per canonical address, newest first, filtered by the search query.
        val threads = remember(messages, callers, searchQuery) {
            // Messages are grouped by canonical key. When the key is blank, the trimmed raw
            // address is used instead, so addresses that differ only in surrounding whitespace
            // still share a group.
            messages
                .groupBy { message ->
                    MessageThreadMatcher.canonicalKey(message.address).ifBlank { message.address.trim() }
                }
                .mapNotNull { (key, group) ->
                    if (group.isEmpty()) return@mapNotNull null
                    // Newest first, so the first element is the preview message and the stored
                    // list is in reverse chat order.
                    val sorted = group.sortedByDescending { it.timestamp }
                    val latest = sorted.firstOrNull() ?: return@mapNotNull null
                    // Caller lookup tries the group key first, then the latest message's raw
                    // address, because the callers map may be keyed either way.
                    val threadCaller = callers[key] ?: callers[latest.address]
                    // Only incoming unread messages count, so unread outgoing messages never raise
                    // the badge count.
                    val unreadCount = group.count { !it.isRead && it.isIncoming }
                    // Positional fields: canonicalKey (falling back to the latest raw address when
                    // the key is blank), rawAddress, latestMessage, all messages newest first,
                    // caller, and unread count.
                    GroupedMessageThread(
                        if (key.isBlank()) latest.address else key,
                        latest.address,
                        latest,
                        sorted,
                        threadCaller,
                        unreadCount,
                    )
                }
                .filter { thread ->
                    if (searchQuery.isBlank()) return@filter true
                    // The searchable name uses the caller name, then the latest sender name, then
                    // an empty string, so a null name never throws and only matches through the
                    // other fields.
                    val name = thread.caller?.name ?: thread.latestMessage.senderName ?: ""
                    // Any one of four case-insensitive fields is enough. Example: query "bank"
                    // matches a thread whose latest body reads "Your Bank OTP is…" even if the
                    // name and address do not contain it. A blank query keeps every thread, and
                    // the result is deduplicated by key and ordered newest first.
                    name.contains(searchQuery, ignoreCase = true) ||
                        thread.rawAddress.contains(searchQuery, ignoreCase = true) ||
                        thread.canonicalKey.contains(searchQuery, ignoreCase = true) ||
                        thread.latestMessage.body.contains(searchQuery, ignoreCase = true)
                }
                .distinctBy { it.canonicalKey }
                .sortedByDescending { it.latestMessage.timestamp }
        }

        val category = selectedCategory
        // Recomputed when the threads or the category change; the when reads selectedCategory,
        // which holds the same value as category during this composition.
        val filteredThreads = remember(threads, category) {
            when (selectedCategory) {
                // Every classifier sees only the thread's raw address and latest message, so a
                // thread can move between categories when a newer message arrives. SPAM also
                // counts a caller already marked as spam.
                SmsCategory.INBOX -> threads
                SmsCategory.PERSONAL -> threads.filter { SmsClassifier.isPersonal(it.rawAddress) }
                SmsCategory.TRANSACTIONS -> threads.filter {
                    SmsClassifier.isTransaction(it.latestMessage.body, it.rawAddress)
                }
                SmsCategory.OTP -> threads.filter { SmsClassifier.isOtp(it.latestMessage.body) }
                SmsCategory.SPAM -> threads.filter {
                    SmsClassifier.isSpam(it.latestMessage.body, it.rawAddress, it.caller?.isSpam == true)
                }
            }
        }

        // The floating button toggles the search field. Hiding the field keeps the query, so the
        // list stays filtered until back clears it.
        Scaffold(
            floatingActionButton = {
                FloatingActionButton(
                    onClick = { isSearchActive = !isSearchActive },
                    containerColor = if (isTron) Color.Black else MaterialTheme.colorScheme.primaryContainer,
                ) {
                    // The icon switches between search and close, while the content description
                    // stays "Search" in both states.
                    Icon(
                        imageVector = if (isSearchActive) Icons.Default.Close else Icons.Default.Search,
                        contentDescription = "Search",
                    )
                }
            },
            containerColor = Color.Transparent,
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            ) {
                // The text field exists only while search is active; searchQuery is saved state,
                // so the text reappears when the field is reopened.
                if (isSearchActive) {
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        singleLine = true,
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip per SmsCategory entry in declaration order, labelled with the raw
                    // enum name; tapping a chip sets the category and never toggles it off.
                    SmsCategory.entries.forEach { entry ->
                        FilterChip(
                            selected = selectedCategory == entry,
                            onClick = { selectedCategory = entry },
                            label = { Text(entry.name) },
                        )
                    }
                }
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // LazyColumn throws on duplicate keys. Threads are keyed by canonicalKey,
                    // which the distinctBy step keeps unique, and the key lets scroll position
                    // follow a thread when the order changes.
                    items(filteredThreads, key = { it.canonicalKey }) { thread ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedConversationPhone = thread.rawAddress }
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            // The row title falls back from caller name to latest sender name to
                            // raw address. It does not filter the placeholder names the way the
                            // conversation header does, so "Unknown" can appear here.
                            Text(
                                text = thread.caller?.name ?: thread.latestMessage.senderName ?: thread.rawAddress,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                            )
                            // Single-line preview of the newest message body; longer text is cut
                            // to one line.
                            Text(
                                text = thread.latestMessage.body,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}


/*
 * Renders the compose button for the messages screen and wraps plain reads and writes of Compose
 * MutableState holders. Tapping the button goes through writeFlag to set the given Boolean state
 * to true. The active argument switches the button between a plated, transparent style and the
 * default primary-colored style.
 */
// This file holds one part of the messages screen's top-level functions: small state
// readers and writers, and the floating action button that raises the compose flag.

@Composable
private fun messagesFab(active: Boolean, state: MutableState<Boolean>) {
    // Each tap sets the flag to true and never toggles it, so this button cannot clear it.
    FloatingActionButton(
        onClick = { writeFlag(state,true) },
        modifier = Modifier.testTag("compose_sms_fab").then(
            if (active) {
                // The plate is chained after the test tag, so tests still find the button, and the
                // container turns transparent so the plate shows through.
                Modifier.tronRadiantPlate(
                    12.dp,
                    MaterialTheme.colorScheme.primary,
                    TronGold,
                    TronGoldBright,
                    TronRed
                )
            } else {
                // When inactive, only the test tag applies.
                Modifier
            }
        ),
        shape = AppShape.innerPanel,
        containerColor = if (active) Color.Transparent else MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        // The plated variant draws its own glow, so it drops the resting shadow only.
        elevation = if (active) {
            FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp)
        } else {
            FloatingActionButtonDefaults.elevation()
        }
    ) {
        Icon(Icons.Default.Add, contentDescription = "Compose Message")
    }
}

/**
 * Reading value inside a composable subscribes that composable to later changes of the state.
 */
private fun readText(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readCategory(state: MutableState<SmsCategory>): SmsCategory = state.value

private fun readQuery(state: MutableState<String>): String = state.value

/**
 * Assigning value notifies the composables that read this state.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/*
 * Shows one SMS conversation as a full-height column capped in width: a themed header, a scrolling
 * message list and an input bar. The composable holds only UI state (the draft text, the chosen
 * SIM slot and whether the header menu is open) and hands every action back through its callback
 * parameters. Theme flags and derived phone values are computed here once and passed down to
 * ConversationHeader, ConversationMessageItem and ConversationInputBar, which do the drawing.
 */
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
    val input = rememberSaveable(phone) { mutableStateOf("") }
    // Starts at slot 1, and because it uses plain remember it is not restored after recreation,
    // unlike the draft.
    val selectedSim = remember { mutableIntStateOf(1) }
    val menuExpanded = remember { mutableStateOf(false) }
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
            conversationDetailContent(
                isTronConsoleChrome = isTronTheme,
                radianceState = tronState,
                showChatChannels = whatsappCapable,
                onBack = onBack,
                contactDisplayTitle = displayName,
                isKnown = isCyberpunkTheme,
                isSavedContact = isGoldTheme,
                isLabeled = isDarkTheme,
                contactAddress = phone,
                onCall = onCallClick,
                context = context,
                menuExpanded = menuExpanded,
                onMenuAction = onDeleteConversation,
                whatsAppNumber = dialerNumber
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

        MessageTemplatePickerButton(input)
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
            ConversationInputRow(
                dualSim = sim2Capable,
                tronUi = isTronTheme,
                draftState = input,
                onSend = onSendMessage,
                simState = selectedSim
            )
        }
        }
    }
}

/**
 * One chat bubble: incoming messages sit at the start on the surface colour, outgoing ones at the
 * end on the primary (gold in Tron) colour. The SIM tag and clock time sit under the body, and an
 * OTP found in the body is offered as a pill that copies it to the clipboard.
 */
@Composable
private fun ConversationMessageItem(message: SmsEntity, isTronTheme: Boolean, context: Context) {
    val otp = remember(message.body) { SmsClassifier.extractOtp(message.body) }
    val time = remember(message.timestamp) {
        java.text.SimpleDateFormat("hh:mm a", java.util.Locale.getDefault()).format(java.util.Date(message.timestamp))
    }
    val bubble = when {
        message.isIncoming && isTronTheme -> TronSurface.copy(alpha = 0.92f)
        message.isIncoming -> MaterialTheme.colorScheme.surfaceVariant
        isTronTheme -> TronGold.copy(alpha = 0.22f)
        else -> MaterialTheme.colorScheme.primaryContainer
    }
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (message.isIncoming) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(if (isTronTheme) TronCutShape(10.dp) else RoundedCornerShape(14.dp))
                .background(bubble)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("sms_message_bubble"),
        ) {
            Text(
                text = message.body,
                color = if (isTronTheme) TronText else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (otp != null) {
                Spacer(Modifier.height(4.dp))
                MessagesOtpPill(
                    plain = otp,
                    modifier = Modifier.clickable {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("OTP", otp))
                        Toast.makeText(context, "Copied $otp", Toast.LENGTH_SHORT).show()
                    },
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                MessagesSimTag(sim = message.simSlot, selected = false)
                Spacer(Modifier.width(6.dp))
                Text(
                    text = time,
                    fontSize = AppTokens.Type.labelSm,
                    color = if (isTronTheme) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/*
 * Draws the header of one conversation: a row with back navigation, a round contact avatar, the
 * contact title above a formatted number, a call button and an overflow menu whose only item
 * deletes the conversation, and below it, optionally, two pills that open WhatsApp or WhatsApp
 * Business for a number. The caller owns the menu's open flag as a MutableState, and small private
 * helpers read and write it, so opening and closing survive recomposition. Choosing the menu item
 * clears that flag before the caller's action runs. When the console chrome flag is set, a
 * radiance bloom is drawn behind the header and the title and number switch to the console type
 * and gold colors.
 */
private fun conversationDetailReadString(state: MutableState<String>): String {
    return state.value
}

private fun conversationDetailReadInt(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Reading the state's value during composition subscribes the reading composable to it, so the
 * DropdownMenu recomposes whenever the open flag changes.
 */
private fun conversationDetailReadBoolean(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Every open and close of the overflow menu goes through this write, and it recomposes all readers
 * of the flag.
 */
private fun conversationDetailWriteBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Closes the overflow menu, then runs the chosen menu action.
private fun conversationDetailDismissMenuThen(action: () -> Unit, menuExpanded: MutableState<Boolean>) {
    // The flag is cleared before the action runs, so the menu is already closed if the action
    // leaves this screen or throws.
    conversationDetailWriteBoolean(menuExpanded, false)
    action()
}

// Header of the conversation detail view: back button, contact avatar and title, call button,
// overflow menu and, when enabled, the WhatsApp channel pills.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun conversationDetailContent(
    isTronConsoleChrome: Boolean,
    radianceState: TronRadianceState,
    showChatChannels: Boolean,
    onBack: () -> Unit,
    contactDisplayTitle: String,
    isKnown: Boolean,
    isSavedContact: Boolean,
    isLabeled: Boolean,
    contactAddress: String,
    onCall: () -> Unit,
    context: Context,
    menuExpanded: MutableState<Boolean>,
    onMenuAction: () -> Unit,
    whatsAppNumber: String
) {
    // The outer Box sizes itself to the Column, and the bloom layer below uses matchParentSize so
    // that it covers the header without changing the header's measured size.
    Box(modifier = Modifier.fillMaxWidth()) {
        // The bloom is drawn only with console chrome. It takes the breath value from
        // radianceState, anchored at the top left.
        if (isTronConsoleChrome) {
            Box(
                Modifier
                    .matchParentSize()
                    .tronRadiantBloomStack(radianceState.breath, anchor = TronRadianceAnchor.TopLeft)
            )
        }
        // Stacks the header row above the optional row of channel pills.
        Column(modifier = Modifier.fillMaxWidth()) {
            // ---- Header row -------------------------------------------------------
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back arrow
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.size(20.dp)
                    )
                }

                // Avatar circle (cached contact photo or themed initials)
                val initials = CallerAvatarHelper.getInitials(contactDisplayTitle)
                // The style is keyed on all four inputs, so it is worked out again only when one
                // of them changes, for example when saving the contact flips isSavedContact.
                val themedStyle = remember(contactDisplayTitle, isKnown, isSavedContact, isLabeled) {
                    CallerAvatarHelper.getThemedAvatarStyle(contactDisplayTitle, isKnown, isSavedContact, isLabeled)
                }

                // Using photoUpdateVersion to reload the photo when any contact photo is cached
                val photoVersion = ProfilePhotoHelper.photoUpdateVersion.longValue
                // photoVersion is a Compose state read, so when any contact photo is cached its
                // change becomes a new remember key and the lookup runs again even though
                // contactAddress is unchanged.
                val bitmap = remember(contactAddress, photoVersion) { ProfilePhotoHelper.getContactPhotoBitmapCached(context, contactAddress) }

                // The 36dp circle is clipped first, so both the themed background and a photo stay
                // round, and the 1dp border is drawn on the same circle.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(themedStyle.backgroundColor)
                        .border(
                            width = 1.dp,
                            color = themedStyle.borderColor,
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // With no cached bitmap, the initials are drawn in the themed content color
                    // instead.
                    if (bitmap != null) {
                        // Crop scales the photo until it covers the circle and trims the rest: a
                        // 200x100 photo becomes 72x36 and is centred, losing 18dp on each side.
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = contactDisplayTitle,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = androidx.compose.ui.layout.ContentScale.Crop
                        )
                    } else {
                        Text(
                            text = initials,
                            color = themedStyle.contentColor,
                            fontSize = AppTokens.Type.bodyMd,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Fixed gap between the avatar and the title column. The column is weighted so
                // that it takes whatever width the fixed-size buttons leave.
                Spacer(Modifier.width(10.dp))

                // Title stack
                Column(modifier = Modifier.weight(1f)) {
                    // Console chrome draws the title as glowing neon gold at the same 14.5sp size
                    // as the Material branch.
                    if (isTronConsoleChrome) {
                        TronNeonText(
                            text = contactDisplayTitle,
                            color = TronGold,
                            glowColor = TronGoldBright,
                            style = TronType.displayName.copy(fontSize = 14.5.sp),
                            glowRadius = 10.dp
                        )
                    } else {
                        // Only this branch limits the title to one line with an ellipsis. The neon
                        // branch is given no line limit here.
                        Text(
                            text = contactDisplayTitle,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontSize = 14.5.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // The raw address is formatted only for display. The same unformatted address
                    // is the key for the photo lookup above.
                    val formattedNumber = PhoneNumberNormalizer.formatDisplay(contactAddress)

                    // Style and color for the number line are chosen separately per chrome but
                    // always switch together on the same flag.
                    val textStyle = if (isTronConsoleChrome) {
                        TronType.hudLabel
                    } else {
                        MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp)
                    }
                    val textColor = if (isTronConsoleChrome) {
                        TronTextSecondary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }

                    Text(
                        text = formattedNumber,
                        style = textStyle,
                        color = textColor
                    )
                }

                // The call button only forwards to onCall. Its tint is bright gold in console
                // chrome and the theme primary otherwise.
                IconButton(onClick = onCall) {
                    TronIcon(
                        imageVector = Icons.Default.Call,
                        contentDescription = "Call",
                        modifier = Modifier.size(AppTokens.Icon.md),
                        tint = if (isTronConsoleChrome) TronGoldBright else MaterialTheme.colorScheme.primary
                    )
                }

                // The Box anchors the DropdownMenu to the overflow button so that it opens next to
                // it.
                Box {
                    // Opening only sets the shared flag. The menu appears on the recomposition
                    // that follows.
                    IconButton(onClick = { conversationDetailWriteBoolean(menuExpanded, true) }) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = "More",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    // A dismiss request, such as a tap outside or back, clears the flag without
                    // running the menu action.
                    DropdownMenu(
                        expanded = conversationDetailReadBoolean(menuExpanded),
                        onDismissRequest = { conversationDetailWriteBoolean(menuExpanded, false) }
                    ) {
                        TronConsoleMenuContent {
                            // The only menu entry. Its label and icon use the error color, and a
                            // click goes through the close-then-act helper with onMenuAction.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(R.string.delete_conversation),
                                        color = MaterialTheme.colorScheme.error
                                    )
                                },
                                onClick = { conversationDetailDismissMenuThen(onMenuAction, menuExpanded) },
                                leadingIcon = {
                                    Icon(
                                        Icons.Default.Delete,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.error
                                    )
                                }
                            )
                        }
                    }
                }
            }

            // ---- WhatsApp channel pills --------------------------------------------
            if (showChatChannels) {
                // FlowRow moves the second pill onto a new line when the width can't hold both,
                // with 8dp between pills and 6dp between lines.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Arguments are positional, so their order must match
                    // MessagesChatChannelPill's parameter list. Both pills open whatsAppNumber,
                    // not contactAddress.
                    MessagesChatChannelPill(
                        "WhatsApp",
                        Icons.AutoMirrored.Filled.Chat,
                        GreenContainerLight,
                        WhatsAppGreen,
                        "messages_conversation_whatsapp_pill",
                        { WhatsAppCloudApiService.launchWhatsAppDirect(context, whatsAppNumber) }
                    )
                    // The Business pill uses the same teal for its accent and, at 15% alpha, for
                    // its container.
                    MessagesChatChannelPill(
                        "WhatsApp Business",
                        Icons.Default.BusinessCenter,
                        BusinessTeal.copy(alpha = 0.15f),
                        BusinessTeal,
                        "messages_conversation_whatsapp_business_pill",
                        { WhatsAppCloudApiService.launchWhatsAppBusinessDirect(context, whatsAppNumber) }
                    )
                }
            }
        }
    }
}

/*
 * Renders parts of the messages screen: a send helper, a send icon, and a small pill that shows
 * text beside a copy icon. The helper passes the draft through MessageChatRules.outgoingText,
 * hands the result and the current index to onSend, then clears the draft. The icon reads the same
 * draft state to choose its tint. Each piece picks its styling from WhoCallerThemeStyle.isTron().
 */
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
        if (tron) TronTextSecondary.copy(alpha = 0.4f) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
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
                TronGold,
                TronGoldBright,
                TronRed,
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
            fontFamily = if (tron) com.example.ui.theme.TronLabelFontFamily else androidx.compose.ui.text.font.FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
        )
    }
}

/*
 * The theme check is read once and picks the shape, background, border, plate and content tint
 * together, so the two looks never mix. The click lambda is remembered so it is rebuilt only when
 * the haptic handle or the callback changes. The helpers below write straight into Compose state
 * holders, so any composable reading those holders recomposes after a call.
 */
// This file shows part of a larger set of screen functions. It holds the chat
// channel pill and a few small state-setter helpers. The pill is a tappable
// surface that adds a haptic tick and shows an icon and a label, with a styled
// border and plate when the Tron theme is active.
@Composable
private fun MessagesChatChannelPill(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    active: Color,
    accent: Color,
    tag: String,
    onClick: () -> Unit,
) {
    // Every theme-dependent choice below branches on this one value, so changing the theme check
    // changes all of them at once.
    val isTron = WhoCallerThemeStyle.isTron()
    // The 8.dp cut matches the 8.dp passed to tronRadiantPlate, so the clip and the drawn plate
    // line up.
    val shape: Shape = if (isTron) TronCutShape(8.dp) else AppShape.pill

    // The Tron theme draws its own plate, so the surface itself stays transparent.
    val bg = if (isTron) androidx.compose.ui.graphics.Color.Transparent else active
    // The false argument asks for the unselected chip border; outside Tron, a 0.6.dp stroke uses
    // the accent at 45% alpha.
    val border = if (isTron) WhoCallerThemeStyle.filterChipBorder(false)
                 else BorderStroke(0.6.dp, accent.copy(alpha = 0.45f))

    // The haptic handle comes from the composition local, so it follows whatever host provides it.
    val haptic = androidx.compose.ui.platform.LocalHapticFeedback.current
    // The 48.dp minimum height keeps the tap target at least that tall even when the label and
    // icon are smaller.
    Surface(
        modifier = Modifier
            .testTag(tag)
            .heightIn(min = 48.dp)
            .then(if (isTron) Modifier.tronRadiantPlate(8.dp, WhoCallerThemeStyle.filterChipContainer(false), TronGold, androidx.compose.ui.graphics.Color.Transparent, TronRed, false, false) else Modifier)
            .clickable(onClick = remember(haptic, onClick) { {
                // The haptic tick is issued before the caller's onClick runs.
                haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
                onClick()
            } }),
        shape = shape,
        color = bg,
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // This single tint colours both the icon and the label, so they always match.
            val contentTint = if (isTron) {
                WhoCallerThemeStyle.filterChipContent(false)
            } else {
                accent
            }
            // The label doubles as the icon's content description for accessibility services.
            TronIcon(
                icon,
                contentDescription = label,
                tint = contentTint,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                label,
                color = contentTint,
                fontSize = AppTokens.Type.labelMd,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            )
        }
    }
}
/**
 * Each helper only assigns the value to the state holder it is given; the holder is owned by the
 * caller.
 */
private fun setConversationDetailText(setter: MutableState<String>, value: String) { setter.value = value }
/**
 * Int state goes through intValue rather than a boxed MutableState.
 */
private fun setConversationDetailInt(setter: MutableIntState, value: Int) { setter.intValue = value }
private fun setMessagesScreenText2(setter: MutableState<String>, value: String) { setter.value = value }
/**
 * The category helper takes a typed SmsCategory state, so only that enum's values can be stored.
 */
private fun setMessagesScreenCategory(setter: MutableState<SmsCategory>, value: SmsCategory) { setter.value = value }
private fun setMessagesScreenText3(setter: MutableState<String>, value: String) { setter.value = value }
private fun setMessagesScreenInt9(setter: MutableIntState, value: Int) { setter.intValue = value }
private fun setMessagesScreenText6(setter: MutableState<String>, value: String) { setter.value = value }
private fun setMessagesScreenText8(setter: MutableState<String>, value: String) { setter.value = value }

/*
 * Renders the messages screen: a title row with an optional sync action, a search field, a row of
 * category filter chips, either the conversation list or an empty-state panel, and a modal for
 * writing a new SMS. The function keeps almost no state of its own. Query, selected category,
 * dialog visibility and recent query live in MutableState holders passed in by the caller, and
 * this code writes to them directly so the caller sees each change. It does no filtering or
 * counting: threads and categoryCounts are shown exactly as given. Every visual element branches
 * on tronEnabled between Tron components, shapes and colours and plain Material 3 ones, while
 * layout and behaviour stay the same in both branches; a send leaves through onNewMessage with
 * recipient, body and a SIM number of 1 or 2.
 */
/**
 * Parameters fall into three groups. Some are state holders this function both reads and writes:
 * dialogOpen, queryState, selectedCategoryState and recentQueryState. Some are read-only data to
 * display: threads, categoryCounts, the show flags and radianceState. The rest are callbacks. A
 * null onRefresh removes the sync button entirely rather than disabling it. paddingValues is
 * applied once, on the outer Box, so every child of the screen is inset by it.
 */
@Composable
internal fun messagesScreenContent(
    context: Context,
    dialogOpen: MutableState<Boolean>,
    tronEnabled: Boolean,
    queryState: MutableState<String>,
    categoryCounts: List<Int>,
    selectedCategoryState: MutableState<SmsCategory>,
    threads: List<GroupedMessageThread>,
    showPinned: Boolean,
    showBadges: Boolean,
    showPreviews: Boolean,
    radianceState: TronRadianceState,
    recentQueryState: MutableState<String?>,
    onRefresh: (() -> Unit)?,
    onNewMessage: (String, String, Int) -> Unit,
    paddingValues: PaddingValues,
) {
    // Outer container for both the screen content and the new-message dialog branch at its end.
    // TopCenter keeps the Column anchored to the top edge and centred horizontally.
    Box(
        modifier = Modifier.fillMaxSize().padding(paddingValues),
        contentAlignment = Alignment.TopCenter,
    )
    {
        // Vertical order here is the on-screen order: title, search, chips, then the list or the
        // empty state, which takes whatever height remains.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 840.dp)
                .padding(horizontal = AppTokens.Spacing.screenH),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The wrapper gives the bloom something to size against. matchParentSize makes the
            // bloom take the Row's measured size without changing it. Because the bloom is emitted
            // first, it draws beneath the title.
            Box(modifier = Modifier.fillMaxWidth()) {
                // Tron: radiant bloom behind the title row.
                if (tronEnabled) {
                    // Only composed when tronEnabled. The bloom reads radianceState.breath, while
                    // each list row receives radianceState.edge, so the two effects follow
                    // separate values of the same state object.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .tronRadiantBloomStack(radianceState.breath, anchor = TronRadianceAnchor.TopLeft),
                    )
                }
                // Title row with sync button
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (tronEnabled) {
                        // The title gets the same titleLg font size in both branches, so switching
                        // modes does not shift the row's height much; only the style base, colour
                        // and glow differ.
                        TronNeonText(
                            text = "Messages",
                            color = TronGold,
                            glowColor = TronGoldBright,
                            style = TronType.displayName.copy(fontSize = AppTokens.Type.titleLg),
                            glowRadius = 12.dp,
                        )
                    } else {
                        Text(
                            "Messages",
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontSize = AppTokens.Type.titleLg,
                                fontWeight = FontWeight.Bold,
                            ),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    // When onRefresh is null the Row holds only the title, and SpaceBetween then
                    // leaves it at the start edge.
                    if (onRefresh != null) {
                        // The 48dp button keeps a full touch target, while the icon inside is
                        // drawn at the small icon token size. The click simply invokes onRefresh
                        // with no state change here.
                        IconButton(
                            onClick = { onRefresh() },
                            modifier = Modifier.size(48.dp),
                        ) {
                            TronIcon(
                                Icons.Default.Sync,
                                "Sync messages",
                                modifier = Modifier.size(AppTokens.Icon.sm),
                                tint = if (tronEnabled) TronGold else MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }

            // Search field with a clear button.
            val searchShape =
                if (tronEnabled) TronCutShape(10.dp) else AppShape.thumbnail
            // The field is controlled: it always shows queryState.value, and each keystroke writes
            // straight back to queryState, so the caller observes every change as it happens. The
            // placeholder counts the threads passed in. With 12 threads it reads "Search 12
            // conversations…", and with an empty list it falls back to a generic prompt. The
            // number therefore tracks whatever list the caller currently supplies.
            OutlinedTextField(
                value = queryState.value,
                onValueChange = { queryState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .testTag("messages_search_field"),
                placeholder = {
                    val ph =
                        if (threads.isNotEmpty()) {
                            "Search ${threads.size} conversations…"
                        } else {
                            "Search messages…"
                        }
                    Text(
                        text = ph,
                        fontSize = AppTokens.Type.labelLg,
                        maxLines = 1,
                    )
                },
                leadingIcon = ComposableSingletonsMessagesScreenKt.searchIcon,
                trailingIcon = {
                    if (queryState.value.isNotEmpty()) {
                        // Appears for any non-empty query, including one made only of spaces.
                        // Tapping it writes an empty string to queryState, which also hides the
                        // button again on the next recomposition.
                        IconButton(
                            onClick = { queryState.value = "" },
                            modifier = Modifier.size(AppTokens.Icon.xl),
                        ) {
                            ComposableSingletonsMessagesScreenKt.clearSearchIcon()
                        }
                    }
                },
                singleLine = true,
                shape = searchShape,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedTextColor = if (tronEnabled) TronText else MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = if (tronEnabled) TronText else MaterialTheme.colorScheme.onSurface,
                        cursorColor = if (tronEnabled) TronGoldBright else MaterialTheme.colorScheme.primary,
                        focusedContainerColor =
                            if (tronEnabled) {
                                // Focused and unfocused container colours are identical in both
                                // modes. Focus is therefore signalled only by the border and the
                                // cursor colour.
                                TronSurface.copy(
                                    alpha = 0.88f,
                                )
                            } else {
                                MaterialTheme.colorScheme.surface
                            },
                        unfocusedContainerColor =
                            if (tronEnabled) {
                                TronSurface.copy(
                                    alpha = 0.88f,
                                )
                            } else {
                                MaterialTheme.colorScheme.surface
                            },
                        focusedBorderColor = if (tronEnabled) TronGoldBright else MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor =
                            if (tronEnabled) {
                                // The unfocused border is dimmed to 45% alpha in Tron mode, or to
                                // 50% of outlineVariant otherwise. The focused border above uses
                                // the full-strength colour.
                                TronGold.copy(
                                    alpha = 0.45f,
                                )
                            } else {
                                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                            },
                    ),
            )

            // Category filter chips.
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // SmsCategory.values() yields every category in declaration order. Chip order
                // follows the enum, and a newly added entry gets a chip without any change here.
                items(SmsCategory.values()) { cat ->
                    val isSelected = selectedCategoryState.value == cat
                    // categoryCounts is indexed by ordinal, so its order must match the enum's
                    // declaration order. An index past the end yields 0 instead of throwing. For
                    // example, with counts [7, 0, 3], the third category shows "(3)", the second
                    // shows no count, and a fourth category shows no count either.
                    val count = categoryCounts.getOrElse(cat.ordinal) { 0 }
                    // Tapping a chip always selects it. Tapping the chip that is already selected
                    // writes the same value and leaves the selection as it was, so this row offers
                    // no way to clear the category filter.
                    FilterChip(
                        selected = isSelected,
                        onClick = { selectedCategoryState.value = cat },
                        label = {
                            Text(
                                if (count > 0) "${cat.label} ($count)" else cat.label,
                                fontSize = 11.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                            )
                        },
                        shape =
                            if (tronEnabled) {
                                // The chip shape follows the same mode switch as the search field,
                                // with a smaller 6dp cut in Tron mode.
                                TronCutShape(6.dp)
                            } else {
                                AppShape.chip
                            },
                        colors =
                            FilterChipDefaults.filterChipColors(
                                selectedContainerColor =
                                    if (tronEnabled) {
                                        // Only the selected state is tinted. Unselected chips use
                                        // the plain surface colour, so the selection stands out
                                        // mainly by container colour and bold label weight.
                                        TronGold.copy(
                                            alpha = 0.18f,
                                        )
                                    } else {
                                        MaterialTheme.colorScheme.secondaryContainer
                                    },
                                selectedLabelColor = if (tronEnabled) TronGoldBright else MaterialTheme.colorScheme.onSecondaryContainer,
                                containerColor = if (tronEnabled) TronSurface else MaterialTheme.colorScheme.surface,
                                labelColor = if (tronEnabled) TronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
                            ),
                        modifier =
                            if (tronEnabled) {
                                // tronRadiantPlate is added only in Tron mode. The plain branch
                                // passes a bare Modifier, leaving the chip at its default size and
                                // drawing.
                                Modifier.tronRadiantPlate(radius = AppTokens.Spacing.sm)
                            } else {
                                Modifier
                            },
                    )
                }
            }

            // Threads list
            Spacer(modifier = Modifier.height(2.dp))
            // The empty state replaces the LazyColumn rather than overlaying it. When the list
            // empties, the list and its default scroll state leave composition. When threads
            // return, the list starts again from the top.
            if (threads.isEmpty()) {
                // fillMaxSize inside the Column takes the height left below the chips, so the
                // message is centred in that remaining area rather than on the whole screen.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (tronEnabled) {
                        // Padding comes after the plate in the chain. The 16dp therefore falls
                        // inside the plate's painted area, and the glow frames the icon and text.
                        Column(
                            modifier =
                                Modifier
                                    .then(
                                        Modifier.tronRadiantPlate(
                                            radius = 16.dp,
                                            backgroundColor = TronSurface.copy(alpha = 0.92f),
                                        ),
                                    )
                                    .padding(
                                        horizontal = 16.dp,
                                        vertical = 16.dp,
                                    ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The ring and the icon share this 64dp box. The later child draws on
                            // top, so the 28dp chat icon sits over the centre of the ring.
                            Box(
                                modifier = Modifier.size(64.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // isDimmed is set because this ring marks an empty state, not an
                                // active one. The ring fills the whole 64dp box.
                                TronDeckRadarRing(
                                    modifier = Modifier.fillMaxSize(),
                                    color = TronGold,
                                    showSweep = false,
                                )
                                TronIcon(
                                    Icons.AutoMirrored.Filled.Chat,
                                    null,
                                    modifier = Modifier.size(28.dp),
                                    tint = TronGoldBright,
                                )
                            }
                            Spacer(modifier = Modifier.height(10.dp))
                            // The heading uses isNotBlank. A query of only spaces therefore counts
                            // as no query, and the text names the selected category instead, built
                            // from that category's label.
                            TronNeonText(
                                text =
                                    if (queryState.value.isNotBlank()) {
                                        "No matching messages"
                                    } else {
                                        "No messages in ${selectedCategoryState.value.label}"
                                    },
                                color = TronGold,
                                glowColor = TronGoldBright,
                                style = TronType.displayName.copy(fontSize = 15.sp),
                                glowRadius = 10.dp,
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            // The helper line is the same fixed sentence in both branches; only
                            // its style and colour differ.
                            Text(
                                "Start a new conversation here. Your phone's SMS history stays on this phone.",
                                style = TronType.body.copy(fontSize = 12.sp),
                                color = TronTextBody,
                                textAlign = TextAlign.Center,
                            )
                        }
                    } else {
                        // Plain branch of the same empty state. It drops the plate and ring, uses
                        // a larger faded icon, and keeps the same two messages.
                        Column(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The icon is tinted at 40% alpha of onSurfaceVariant, so it reads as
                            // a background illustration rather than a control.
                            TronIcon(
                                Icons.AutoMirrored.Filled.Chat,
                                null,
                                modifier = Modifier.size(AppTokens.Icon.xxl),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // Same heading rule as the Tron branch: any non-blank query gives "No
                            // matching messages"; otherwise the text names the selected category.
                            Text(
                                text =
                                    if (queryState.value.isNotBlank()) {
                                        "No matching messages"
                                    } else {
                                        "No messages in ${selectedCategoryState.value.label}"
                                    },
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                "Start a new conversation here. Your phone's SMS history stays on this phone.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            } else {
                // The 72dp bottom content padding lets the last row scroll well clear of the
                // list's bottom edge. Rows are spaced 3dp apart.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 2.dp, bottom = 72.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // Rows are keyed by canonicalKey. The keys must be unique across threads, or
                    // LazyColumn throws at runtime. Stable keys also keep each row's state
                    // attached to its thread when the list reorders. Each row gets a callback that
                    // writes recentQueryState, the same state the Send button writes after a
                    // successful send.
                    itemsIndexed(
                        items = threads,
                        key = { _, thread -> thread.canonicalKey },
                    ) { index, _ ->
                        MessagesThreadItemContent(
                            items = threads,
                            index = index,
                            isCyber = WhoCallerThemeStyle.isCyberpunk(),
                            isGold = WhoCallerThemeStyle.isGold(),
                            isDark = WhoCallerThemeStyle.isDark(),
                            tronMode = tronEnabled,
                            radiance = radianceState,
                            context = context,
                            selectedConversationPhone = recentQueryState,
                        )
                    }
                }
            }
        }

        // New message dialog
        if (dialogOpen.value) {
            // These remember calls sit inside the dialogOpen branch. When the dialog closes, the
            // draft, the SIM choice and hasSim2 all leave composition. Each new opening therefore
            // starts with empty fields and SIM 1.
            val recipientValue = remember { mutableStateOf("") }
            val bodyValue = remember { mutableStateOf("") }
            // Only 1 or 2 is ever stored. The value starts at 1, and the toggle below flips
            // between the two.
            val newMsgDialogSim = remember { mutableIntStateOf(1) }
            // Evaluated once per dialog opening, and again only if context changes. The result
            // decides whether the SIM chip responds to taps.
            val hasSim2 = remember(context) { SimManagerHelper.hasSim2Cached(context) }

            // A back press or a tap outside only clears dialogOpen. Nothing is sent, and the draft
            // is discarded with the remembered state.
            Dialog(onDismissRequest = { dialogOpen.value = false }) {
                // Padding comes before the plate in the chain, so the 12dp margin lies outside the
                // glow. In Tron mode the card's own container is transparent, so the colour drawn
                // by tronRadiantPlate is what shows through.
                Card(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                            .then(
                                if (tronEnabled) {
                                    Modifier.tronRadiantPlate(
                                        radius = 14.dp,
                                        backgroundColor = TronSurface.copy(alpha = 0.94f),
                                    )
                                } else {
                                    Modifier
                                },
                            ),
                    shape = if (tronEnabled) TronCutShape(14.dp) else AppShape.innerPanel,
                    colors =
                        CardDefaults.cardColors(
                            containerColor = if (tronEnabled) Color.Transparent else MaterialTheme.colorScheme.surface,
                        ),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Header row: the title sits at the start and the SIM chip at the end.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (tronEnabled) {
                                // The dialog title uses the same neon-or-plain split as the screen
                                // title, at a smaller size.
                                TronNeonText(
                                    text = "New Message",
                                    color = TronGold,
                                    glowColor = TronGoldBright,
                                    style = TronType.displayName.copy(fontSize = 16.sp),
                                    glowRadius = 10.dp,
                                )
                            } else {
                                Text(
                                    "New Message",
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                                )
                            }
                            // At least 48dp hit target; the chip inside remains the compact visual cue.
                            Box(
                                modifier =
                                    Modifier
                                        .heightIn(min = 48.dp)
                                        .widthIn(min = 48.dp)
                                        .clickable {
                                            // Without a second SIM the tap does nothing and the
                                            // value stays 1. With one, successive taps alternate 1
                                            // → 2 → 1.
                                            if (hasSim2) {
                                                newMsgDialogSim.intValue = if (newMsgDialogSim.intValue == 1) 2 else 1
                                            }
                                        },
                                contentAlignment = Alignment.Center,
                            ) {
                                if (tronEnabled) {
                                    // Container, edge and glow switch to IndigoLight only when SIM
                                    // 2 is chosen and hasSim2 holds. The value can only reach 2
                                    // while hasSim2 is true, and hasSim2 stays fixed unless
                                    // context changes. The label text and these colours therefore
                                    // stay in step.
                                    Box(
                                        modifier =
                                            Modifier
                                                .tronRadiantPlate(
                                                    radius = 6.dp,
                                                    backgroundColor =
                                                        if (newMsgDialogSim.intValue == 2 && hasSim2) {
                                                            IndigoLight.copy(
                                                                alpha = 0.22f,
                                                            )
                                                        } else {
                                                            TronGold.copy(alpha = 0.16f)
                                                        },
                                                    baseBorderColor = if (newMsgDialogSim.intValue == 2 && hasSim2) IndigoLight else TronGold,
                                                    highlightBorderColor = if (newMsgDialogSim.intValue == 2 && hasSim2) IndigoLight else TronGoldBright,
                                                    sweepColor = TronRed,
                                                    ambientEnabled = false,
                                                ).clip(TronCutShape(6.dp))
                                                .padding(horizontal = 8.dp, vertical = 3.dp),
                                    ) {
                                        // The label and its colour follow the stored value alone.
                                        // Because of the toggle rule above, "SIM 2" only appears
                                        // on a device where the second SIM was detected.
                                        Text(
                                            text = if (newMsgDialogSim.intValue == 2) "SIM 2" else "SIM 1",
                                            style = TronType.hudCaption,
                                            color = if (newMsgDialogSim.intValue == 2) IndigoLight else TronGoldBright,
                                        )
                                    }
                                } else {
                                    // Plain branch of the chip. It clips first so the 15%-alpha
                                    // background takes the chip shape, and padding comes last so
                                    // the text sits inside the tint.
                                    Box(
                                        modifier =
                                            Modifier
                                                .clip(AppShape.chip)
                                                .background(
                                                    if (newMsgDialogSim.intValue == 2 && hasSim2) {
                                                        IndigoLight.copy(
                                                            alpha = 0.15f,
                                                        )
                                                    } else {
                                                        MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                                                    },
                                                ).padding(horizontal = 8.dp, vertical = 3.dp),
                                    ) {
                                        Text(
                                            text = if (newMsgDialogSim.intValue == 2) "SIM 2" else "SIM 1",
                                            fontSize = AppTokens.Type.labelMd,
                                            fontWeight = FontWeight.Bold,
                                            color = if (newMsgDialogSim.intValue == 2) IndigoLight else MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(12.dp))

                        // One shape is shared by both input fields so they match each other in
                        // either mode.
                        val fieldShape =
                            if (tronEnabled) {
                                TronCutShape(8.dp)
                            } else {
                                AppShape.chip
                            }
                        // The recipient is free text. Nothing here checks the number format; the
                        // only check is that it is not blank before Send is enabled.
                        OutlinedTextField(
                            value = recipientValue.value,
                            onValueChange = { recipientValue.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = {
                                Text(
                                    text = "Phone number",
                                    fontSize = AppTokens.Type.labelLg,
                                )
                            },
                            singleLine = true,
                            shape = fieldShape,
                            colors =
                                OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = if (tronEnabled) TronText else MaterialTheme.colorScheme.onSurface,
                                    unfocusedTextColor = if (tronEnabled) TronText else MaterialTheme.colorScheme.onSurface,
                                    focusedBorderColor = if (tronEnabled) TronGoldBright else MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = if (tronEnabled) TronGold.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outlineVariant,
                                ),
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // The body field grows from 3 to 5 visible lines and then scrolls. There
                        // is no length limit on the body here.
                        OutlinedTextField(
                            value = bodyValue.value,
                            onValueChange = { bodyValue.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = {
                                Text(
                                    text = "Type a message…",
                                    fontSize = AppTokens.Type.labelLg,
                                )
                            },
                            maxLines = 5,
                            minLines = 3,
                            shape = fieldShape,
                            colors =
                                OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = if (tronEnabled) TronText else MaterialTheme.colorScheme.onSurface,
                                    unfocusedTextColor = if (tronEnabled) TronText else MaterialTheme.colorScheme.onSurface,
                                    focusedBorderColor = if (tronEnabled) TronGoldBright else MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = if (tronEnabled) TronGold.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outlineVariant,
                                ),
                        )

                        Spacer(modifier = Modifier.height(14.dp))
                        // Both buttons take weight 1f, so they split the row's width equally.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Cancel only clears dialogOpen. It never calls onNewMessage, and the
                            // draft is dropped with the dialog's remembered state.
                            Button(
                                onClick = { dialogOpen.value = false },
                                modifier = Modifier.weight(1f),
                                colors =
                                    ButtonDefaults.buttonColors(
                                        containerColor =
                                            if (tronEnabled) {
                                                TronRed.copy(
                                                    alpha = 0.16f,
                                                )
                                            } else {
                                                MaterialTheme.colorScheme.surfaceVariant
                                            },
                                        contentColor = if (tronEnabled) TronRed else MaterialTheme.colorScheme.onSurfaceVariant,
                                    ),
                                shape = if (tronEnabled) TronCutShape(8.dp) else AppShape.chip,
                            ) {
                                Text(
                                    text = "Cancel",
                                    fontSize = 12.sp,
                                    color = if (tronEnabled) TronRed else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Enabled only when both fields contain at least one non-whitespace
                            // character. The click handler re-checks the same condition, so even a
                            // click that does arrive never sends with a blank field.
                            Button(
                                onClick = {
                                    if (recipientValue.value.isNotBlank() && bodyValue.value.isNotBlank()) {
                                        // The values are passed exactly as typed, without
                                        // trimming. A recipient of " 555 1234 " keeps its
                                        // surrounding spaces. The SIM argument is always 1 or 2.
                                        onNewMessage(recipientValue.value, bodyValue.value, newMsgDialogSim.intValue)
                                        dialogOpen.value = false
                                        // This runs after dialogOpen is cleared but still reads
                                        // the typed recipient. The lambda holds the state object
                                        // itself, and the dialog's remembered state is only
                                        // dropped at the next recomposition.
                                        recentQueryState.value = recipientValue.value
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = recipientValue.value.isNotBlank() && bodyValue.value.isNotBlank(),
                                colors =
                                    ButtonDefaults.buttonColors(
                                        containerColor = if (tronEnabled) TronGold else MaterialTheme.colorScheme.primary,
                                        contentColor = if (tronEnabled) Color(0xFF07101A) else MaterialTheme.colorScheme.onPrimary,
                                    ),
                                shape = if (tronEnabled) TronCutShape(8.dp) else AppShape.chip,
                            ) {
                                // The Send label keeps the larger labelLg size, while Cancel uses
                                // 12sp, so the primary action reads slightly stronger.
                                Text(
                                    text = "Send",
                                    fontSize = AppTokens.Type.labelLg,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds the composer row of a conversation: a tappable SIM badge, a multi-line draft field and a
 * circular send button, each drawn in one of two visual styles chosen by tronUi. The caller owns
 * the draft text and the selected SIM slot as state objects. The code reads and writes them only
 * through the simSlot, setSimSlot, draftText and setDraftText helpers, so the row recomposes when
 * they change. A tap on send hands the callback and both state objects to sendDraft. The button is
 * enabled only while MessageChatRules.isSendable accepts the current draft.
 */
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
                        setConversationDetailInt(simState, if (conversationDetailReadInt(simState) == 1) 2 else 1)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Both styles colour slot 2 with IndigoLight. The tron style draws a cut-corner
            // glowing plate, and the other style draws a rounded translucent chip.
            if (tronUi) {
                // This is evaluated once so that the plate's glass, edge and progress colours and
                // the label colour all switch together.
                val tronSim2 = conversationDetailReadInt(simState) == 2
                Box(
                    modifier = Modifier
                        .tronRadiantPlate(
                            radius = 6.dp,
                            backgroundColor = if (tronSim2) IndigoLight.copy(alpha = 0.22f) else TronGold.copy(alpha = 0.16f),
                            baseBorderColor = if (tronSim2) IndigoLight else TronGold,
                            highlightBorderColor = if (tronSim2) IndigoLight else TronGoldBright,
                            sweepColor = TronRed,
                            ambientEnabled = false,
                        )
                        .clip(TronCutShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                ) {
                    // Only slot 2 is labelled "SIM 2"; any other stored value reads "SIM 1".
                    Text(
                        text = if (conversationDetailReadInt(simState) == 2) "SIM 2" else "SIM 1",
                        color = if (tronSim2) IndigoLight else TronGoldBright,
                        style = TronType.hudCaption,
                    )
                }
            } else {
                Box(
                    modifier = Modifier
                        .clip(AppShape.chip)
                        .background(
                            if (conversationDetailReadInt(simState) == 2) {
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
                        text = if (conversationDetailReadInt(simState) == 2) "SIM 2" else "SIM 1",
                        color = if (conversationDetailReadInt(simState) == 2) IndigoLight else MaterialTheme.colorScheme.primary,
                        fontSize = AppTokens.Type.labelSm,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.width(6.dp))
        // The field shows exactly what draftText returns. Every edit goes back through
        // setDraftText, so the state decides what the field displays next.
        val draftValue = conversationDetailReadString(draftState)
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
            onValueChange = { setConversationDetailText(draftState, it) },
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
        val canSend = MessageChatRules.isSendable(conversationDetailReadString(draftState))
        // The click passes the state objects rather than captured values, so sendDraft sees the
        // draft and SIM slot as they are at the moment of the tap.
        IconButton(
            onClick = { sendOutgoing(onSend, draftState, simState) },
            modifier = Modifier
                .size(AppTokens.Icon.xxl)
                .clip(CircleShape)
                .background(
                    if (MessageChatRules.isSendable(conversationDetailReadString(draftState))) {
                        if (tronUi) TronGold else MaterialTheme.colorScheme.primary
                    } else {
                        if (tronUi) TronSurfaceVariant else MaterialTheme.colorScheme.surfaceVariant
                    },
                ),
            enabled = canSend,
        ) {
            // The icon receives the draft state itself rather than the computed canSend flag.
            SendIcon(tron = tronUi, draft = draftState)
        }
    }
}

/*
 * Renders a small SIM label for message rows. It picks one of two looks from the theme style that
 * is active at composition, and picks indigo or gold/primary colours by whether the SIM number is
 * 2.
 */
// SIM tag that draws the "SIM 1" / "SIM 2" label in either the Tron or the plain style.
@Composable
private fun MessagesSimTag(sim: Int, selected: Boolean, modifier: Modifier = Modifier) {
    // Any sim value other than 2, such as 0 or 3, falls through to the SIM 1 label and colours.
    val isSim2 = sim == 2
    // The Tron branch never reads selected, so only the plain style reacts to selection.
    if (WhoCallerThemeStyle.isTron()) {
        // For SIM 2, indigo is passed in all three tinted slots. For SIM 1, gold is passed with
        // bright gold in the third slot. Because the clip comes after the plate in the chain, the
        // cut shape clips the padded text but not what the plate modifier draws.
        Box(
            modifier = modifier.tronRadiantPlate(
                4.dp,
                if (isSim2) IndigoLight.copy(alpha = 0.22f) else TronGold.copy(alpha = 0.16f),
                if (isSim2) IndigoLight else TronGold,
                if (isSim2) IndigoLight else TronGoldBright,
                TronRed,
                false
            ).clip(TronCutShape(4.dp)).padding(horizontal = 5.dp, vertical = 2.dp)
        ) {
            // The text uses the same colour as the plate's third argument.
            Text(
                if (isSim2) "SIM 2" else "SIM 1",
                style = TronType.hudCaption,
                color = if (isSim2) IndigoLight else TronGoldBright,
                maxLines = 1
            )
        }
    } else {
        // The clip comes before the background, so the fill takes the 3dp rounded corners.
        // Selection raises the fill alpha from 0.15 to 0.35.
        Box(
            modifier = modifier.clip(RoundedCornerShape(3.dp))
                .background(
                    if (isSim2) IndigoLight.copy(alpha = if (selected) 0.35f else 0.15f)
                    else MaterialTheme.colorScheme.primary.copy(alpha = if (selected) 0.35f else 0.15f)
                )
                .padding(horizontal = 4.dp, vertical = 1.dp)
        ) {
            // When selected, both SIMs switch to onPrimary text against the stronger fill.
            Text(
                if (isSim2) "SIM 2" else "SIM 1",
                fontSize = AppTokens.Type.micro,
                fontWeight = FontWeight.Bold,
                color = if (selected) MaterialTheme.colorScheme.onPrimary
                else if (isSim2) IndigoLight
                else MaterialTheme.colorScheme.primary
            )
        }
    }
}
