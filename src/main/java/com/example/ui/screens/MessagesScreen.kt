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
import com.example.data.model.TrustLevel
import com.example.data.repository.MessageThreadMatcher
import com.example.ui.CloudBackupInfo
import com.example.ui.components.rememberTronRadianceState
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.PhoneNumberNormalizer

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
                    SmsClassifier.isSpam(it.latestMessage.body, it.rawAddress, it.caller?.isSpam() == true)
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

/**
 * Builds a contact action page in a themed card. isFlagged, or a caller marked not working,
 * switches the page between a flagged set of rows (trust and WhatsApp call routes) and a normal
 * set (block, messages, audio call). Every action goes through the given callbacks, except the
 * per-app buttons, which launch a composer themselves.
 */
@Composable
private fun PremiumConversationActionPage(
    displayName: String,
    phone: String,
    caller: CallerEntity?,
    isFlagged: Boolean,
    onToggleTrusted: () -> Unit,
    onBlock: () -> Unit,
    onCall: () -> Unit,
    onWhatsAppCall: () -> Unit,
    onWhatsAppBusinessCall: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isTron = WhoCallerThemeStyle.isTron()
    val isGold = WhoCallerThemeStyle.isGold()
    val isDark = WhoCallerThemeStyle.isDark()
    val isCyberpunk = WhoCallerThemeStyle.isCyberpunk()

    // Theme checks run in a fixed precedence of Tron, Gold, Dark, Cyberpunk, then the light
    // default; the card color below uses the same order.
    val backgroundColor = when {
        isTron -> Color(0xFF020202)
        isGold -> Color(0xFF110E0A)
        isDark -> Color(0xFF080808)
        isCyberpunk -> Color(0xFF070311)
        else -> Color(0xFFF4F6FB)
    }

    val cardColor = when {
        isTron -> Color(0xFF051517)
        isGold -> Color(0xFF1F1811)
        isDark -> Color(0xFF111111)
        isCyberpunk -> Color(0xFF120825)
        else -> Color.White
    }

    // A caller with trust level NONE gets CoolWhite, any other caller gets its trust level's
    // color, and a null caller falls back to EmeraldGreen.
    val primaryColor = if (caller?.trustLevel == TrustLevel.NONE) CoolWhite else (caller?.trustLevel?.color ?: EmeraldGreen)
    val textColor = if (isTron) Color(0xFFE8FDFF) else if (isGold || isDark || isCyberpunk) CoolWhite else Color(0xFF172033)
    val subGreyColor = if (isTron) Color(0xFF8FB8BE) else if (isGold || isDark || isCyberpunk) CoolGrey else Color(0xFF6F7B96)
    // This single flag drives the button tint, the call button fill and which AnimatedVisibility
    // groups are shown further down.
    val isFlaggedKills = isFlagged || caller?.isNotWorking == true
    // Flagged pages use the amber tint, except in Tron, which keeps the trust color.
    val actionTint = if (isFlaggedKills && !isTron) KillsAmber else primaryColor
    val dividerColor = if (isTron) TronCyan.copy(alpha = 0.18f) else if (isGold || isDark || isCyberpunk) Color.White.copy(alpha = 0.08f) else Color(0xFFEAF0FB)
    // Tron uses a shared constant gradient; other themes build a two-stop vertical gradient from
    // the glass color helpers.
    val headerGradient = if (isTron) TRON_SUBTLE_HEADER_GRADIENT else {
        Brush.verticalGradient(
            colors = listOf(
                ContactPageGlassTop(isGold, isDark, isCyberpunk),
                ContactPageGlassBottom(isGold, isDark, isCyberpunk),
            )
        )
    }

    // Blocked also covers spam callers, so it is broader than the flagged state. It is keyed on
    // the three inputs it reads, so it updates when any of them changes.
    val isBlocked = remember(caller?.isSpam(), isFlagged, caller?.isNotWorking) {
        caller?.isSpam() == true || isFlagged || caller?.isNotWorking == true
    }
    val isSpoofed = remember(caller?.isFakeIdBlocked) {
        caller?.isFakeIdBlocked == true
    }
    // The timestamp is read as epoch milliseconds, as java.util.Date expects, and formatted in the
    // default locale. Null, zero or negative values show "Never". The text is keyed only on the
    // timestamp, so a locale change does not reformat it until the timestamp changes.
    val lastScamFlagTime = remember(caller?.lastScamReportTimestamp) {
        caller?.lastScamReportTimestamp?.takeIf { it > 0L }
            ?.let {
                java.text.SimpleDateFormat("MMM dd, yyyy HH:mm", java.util.Locale.getDefault())
                    .format(java.util.Date(it))
            }
            ?: "Never"
    }

    // Always enabled. Being composed after the screen's own handler, it takes precedence while
    // this page is shown, so back calls onBack instead of unwinding MessagesScreen's state.
    BackHandler(onBack = onBack)

    // Background and border are applied after the padding, so the rounded card sits inset from the
    // screen edges. The border uses the action tint, so a flagged caller also changes the card
    // outline.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = backgroundColor
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp, vertical = 16.dp)
                .background(cardColor, RoundedCornerShape(24.dp))
                .border(1.dp, actionTint.copy(alpha = 0.22f), RoundedCornerShape(24.dp)),
            contentPadding = PaddingValues(0.dp)
        ) {
            item {
                // Whether invisibility mode is active is decided from the caller's
                // invisibilityModeUntil value; a null caller passes null.
                val invisibleModeActive = SafetyModeManager.isSafetyInvisibilityModeActive(
                    caller?.invisibilityModeUntil
                )
                // The header merges blocked and spoofed into a single flag, so it shows the same
                // blocked state for either cause.
                ContactHeroHeader(
                    displayName = displayName,
                    phone = phone,
                    caller = caller,
                    isBlocked = isBlocked || isSpoofed,
                    invisibilityModeActive = invisibleModeActive,
                    onBack = onBack,
                    headerIcon = Icons.AutoMirrored.Filled.Comment,
                    headerIconDescription = "Message sender",
                )
                // Only Tron draws a one-pixel gradient line under the header, fading to
                // transparent at both ends.
                if (isTron) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        CyberPrimary.copy(alpha = 0.78f),
                                        CyberPrimary.copy(alpha = 0.86f),
                                        Color.Transparent,
                                    ),
                                ),
                                shape = RoundedCornerShape(999.dp),
                            ),
                    )
                }
            }

            // The three fixed buttons and one button per direct messaging app all use weight 1f,
            // so they share the row width equally. Example: with two direct apps, five buttons
            // each get a fifth of the width minus the 8dp gaps.
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Button(
                        onClick = onToggleTrusted,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (caller?.trustLevel == com.example.data.model.TrustLevel.TRUSTED) {
                                // The trust button is highlighted only for TRUSTED callers; every
                                // other state uses the translucent action tint.
                                TrustEmerald.copy(alpha = 0.28f)
                            } else {
                                actionTint.copy(alpha = 0.22f)
                            }
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(
                            text = "\u2713",
                            style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                            maxLines = 1,
                            textAlign = TextAlign.Center
                        )
                    }
                    Button(
                        onClick = onCall,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isFlaggedKills) {
                                // On a flagged page the call button is filled with the solid
                                // primary color instead of the translucent tint.
                                primaryColor
                            } else {
                                actionTint.copy(alpha = 0.22f)
                            }
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(
                            text = "\u260E",
                            style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                            maxLines = 1,
                            textAlign = TextAlign.Center
                        )
                    }
                    Button(
                        onClick = onBlock,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (caller?.trustLevel == com.example.data.model.TrustLevel.BLOCKED) {
                                // The block button turns crimson only when the caller's trust
                                // level is BLOCKED.
                                ErrorCrimson.copy(alpha = 0.28f)
                            } else {
                                actionTint.copy(alpha = 0.22f)
                            }
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(
                            text = "\u2715",
                            style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                            maxLines = 1,
                            textAlign = TextAlign.Center
                        )
                    }

                    val context = androidx.compose.ui.platform.LocalContext.current
                    // The installed-app summary is computed once per phone, so apps installed or
                    // removed while the page is open show up only after the phone changes.
                    val appsSummary = remember(phone) {
                        com.example.ui.util.InstalledMessagingApps.summarize(context, phone)
                    }
                    // Each direct app gets its own button, tinted from the app's ARGB int, with
                    // white content.
                    appsSummary.directApps.forEach { app ->
                        val accent = Color(app.tintArgb)
                        Button(
                            onClick = {
                                app.launchComposer(context, phone)
                                    .onFailure {
                                        // launchComposer returns a Result. On failure a short
                                        // toast shows the exception message, or a fallback naming
                                        // the app when the message is null; success shows nothing.
                                        Toast.makeText(
                                            context,
                                            it.message ?: "Unable to open ${app.label}",
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                    }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = accent,
                                contentColor = Color.White,
                            ),
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            Text(
                                text = app.shortLabel,
                                style = MaterialTheme.typography.labelLarge,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            item {
                HorizontalDivider(color = dividerColor, thickness = 1.dp)
            }

            item {
                ContactIdentityCard(
                    displayName = displayName,
                    caller = caller,
                    textColor = textColor,
                    subGreyColor = subGreyColor,
                    cardColor = cardColor,
                    isGold = isGold,
                )
            }

            item { HorizontalDivider(color = dividerColor, thickness = 1.dp) }

            // This WhatsApp row is always shown and uses the same callback as the flagged "Call
            // via WhatsApp" row further down.
            item {
                ListRow(
                    leading = {
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .background(Color(0xFF25D366).copy(alpha = 0.14f), RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.Call,
                                null,
                                tint = Color(0xFF25D366),
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    },
                    title = "WhatsApp",
                    subtitle = "Use WhatsApp for this chat",
                    onClick = onWhatsAppCall,
                    textColor = textColor,
                    subGreyColor = subGreyColor,
                    modifier = Modifier.testTag(MESSAGES_WHATSAPP_PILL_TAG)
                )
            }

            item { HorizontalDivider(color = dividerColor, thickness = 1.dp) }

            // The Business row is also always shown, and it shares onWhatsAppBusinessCall with its
            // flagged counterpart.
            item {
                ListRow(
                    leading = {
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .background(Color(0xFF25D366).copy(alpha = 0.14f), RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "BIZ",
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold),
                                color = Color(0xFF11B567)
                            )
                        }
                    },
                    title = "WhatsApp Business",
                    subtitle = "Use WhatsApp Business for this chat",
                    onClick = onWhatsAppBusinessCall,
                    textColor = textColor,
                    subGreyColor = subGreyColor,
                    modifier = Modifier.testTag(MESSAGES_WHATSAPP_BUSINESS_PILL_TAG)
                )
            }

            item { HorizontalDivider(color = dividerColor, thickness = 1.dp) }

            // "Trust Safe" appears only on flagged pages and calls the same onToggleTrusted as the
            // check button; each flag-dependent group enters over 360ms and exits over 220ms.
            item {
                AnimatedVisibility(
                    visible = isFlaggedKills,
                    enter = fadeIn(tween(360)) + expandVertically(tween(360)),
                    exit = fadeOut(tween(220)) + shrinkVertically(tween(220))
                ) {
                    ListRow(
                        leading = {
                            Box(
                                modifier = Modifier
                                    .size(42.dp)
                                    .background(EmeraldGreen.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Default.GppGood,
                                    null,
                                    tint = EmeraldGreen,
                                    modifier = Modifier.size(22.dp)
                                )
                            }
                        },
                        title = "Trust Safe",
                        subtitle = "Remove scam or not-working tag. Calls will ring again.",
                        onClick = onToggleTrusted,
                        textColor = textColor,
                        subGreyColor = subGreyColor
                    )
                }
            }

            // Flagged pages replace the normal call rows with the two WhatsApp call routes, each
            // framed by dividers inside the animated column.
            item {
                AnimatedVisibility(
                    visible = isFlaggedKills,
                    enter = fadeIn(tween(360)) + expandVertically(tween(360)),
                    exit = fadeOut(tween(220)) + shrinkVertically(tween(220))
                ) {
                    Column {
                        HorizontalDivider(color = dividerColor, thickness = 1.dp)
                        ListRow(
                            leading = {
                                Box(
                                    modifier = Modifier
                                        .size(42.dp)
                                        .background(KillsAmber.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Default.Phone,
                                        null,
                                        tint = KillsAmber,
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            },
                            title = "Call via WhatsApp",
                            subtitle = "Try WhatsApp Audio call (Kills)",
                            onClick = onWhatsAppCall,
                            textColor = textColor,
                            subGreyColor = subGreyColor
                        )
                        HorizontalDivider(color = dividerColor, thickness = 1.dp)
                        ListRow(
                            leading = {
                                Box(
                                    modifier = Modifier
                                        .size(42.dp)
                                        .background(Color(0xFF00D1FF).copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Default.WhatsApp,
                                        null,
                                        tint = Color(0xFF00D1FF),
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            },
                            title = "Call via WhatsApp Business",
                            subtitle = "Try WhatsApp Business Audio call (Kills)",
                            onClick = onWhatsAppBusinessCall,
                            textColor = textColor,
                            subGreyColor = subGreyColor
                        )
                        HorizontalDivider(color = dividerColor, thickness = 1.dp)
                    }
                }
            }

            // Shown only when the page is not flagged, so a flagged caller offers Trust Safe here
            // instead of Block.
            item {
                AnimatedVisibility(
                    visible = !isFlaggedKills,
                    enter = fadeIn(tween(360)) + expandVertically(tween(360)),
                    exit = fadeOut(tween(220)) + shrinkVertically(tween(220))
                ) {
                    ListRow(
                        leading = {
                            Box(
                                modifier = Modifier
                                    .size(42.dp)
                                    .background(ErrorCrimson.copy(alpha = 0.14f), RoundedCornerShape(12.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Default.GppBad,
                                    null,
                                    tint = ErrorCrimson,
                                    modifier = Modifier.size(22.dp)
                                )
                            }
                        },
                        title = "Block",
                        subtitle = "Block spoof caller, number & message guardian",
                        onClick = onBlock,
                        textColor = textColor,
                        subGreyColor = subGreyColor
                    )
                }
            }

            // This divider sits outside any AnimatedVisibility, so it stays visible in both
            // flagged and normal states.
            item { HorizontalDivider(color = dividerColor, thickness = 1.dp) }

            // Both the Messages row and the Audio Call row call onCall, so they perform the same
            // action despite their different labels.
            item {
                AnimatedVisibility(
                    visible = !isFlaggedKills,
                    enter = fadeIn(tween(360)) + expandVertically(tween(360)),
                    exit = fadeOut(tween(220)) + shrinkVertically(tween(220))
                ) {
                    Column {
                        ListRow(
                            leading = {
                                Box(
                                    modifier = Modifier
                                        .size(42.dp)
                                        .background(
                                            if (isTron) {
                                                Color(0xFF00E5FF).copy(alpha = 0.14f)
                                            } else {
                                                // Outside Tron, the dark theme uses a near-black
                                                // tile and tint while the other themes use a lighter
                                                // tint at the same alpha.
                                                if (isDark) Color(0xFF111111).copy(alpha = 0.12f) else Color(0xFF818CF8).copy(alpha = 0.12f)
                                            },
                                            RoundedCornerShape(12.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.AutoMirrored.Filled.Comment,
                                        null,
                                        tint = if (isTron) Color(0xFF00E5FF) else if (isDark) Color(0xFF111111) else Color(0xFF818CF8),
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            },
                            title = "Messages",
                            subtitle = "Send SMS or RCS text messages",
                            onClick = onCall,
                            textColor = textColor,
                            subGreyColor = subGreyColor
                        )
                        HorizontalDivider(color = dividerColor, thickness = 1.dp)
                        ListRow(
                            leading = {
                                Box(
                                    modifier = Modifier
                                        .size(42.dp)
                                        .background(
                                            if (isTron) {
                                                Color(0xFF00E5FF).copy(alpha = 0.14f)
                                            } else {
                                                if (isDark) Color(0xFF111111).copy(alpha = 0.12f) else Color(0xFF818CF8).copy(alpha = 0.12f)
                                            },
                                            RoundedCornerShape(12.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Default.Phone,
                                        null,
                                        tint = if (isTron) Color(0xFF00E5FF) else if (isDark) Color(0xFF111111) else Color(0xFF818CF8),
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            },
                            title = "Audio Call",
                            subtitle = "Make a direct audio call",
                            onClick = onCall,
                            textColor = textColor,
                            subGreyColor = subGreyColor
                        )
                    }
                }
            }

            // Shown when the caller is blocked, spoofed or both, with default fades. The inner
            // checks pick which of the two rows appear.
            item {
                AnimatedVisibility(
                    visible = isBlocked || isSpoofed,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    Column {
                        HorizontalDivider(color = dividerColor, thickness = 1.dp)
                        if (isBlocked) {
                            // The blocked row's subtitle shows lastScamFlagTime, which reads
                            // "Never" when no scam report timestamp is set.
                            ListRow(
                                leading = {
                                    Text(
                                        text = "\u2298",
                                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                                        maxLines = 1,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier
                                            .size(42.dp)
                                            .background(ErrorCrimson.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                                            .wrapContentSize(Alignment.Center),
                                        fontWeight = FontWeight.SemiBold,
                                        color = ErrorCrimson
                                    )
                                },
                                title = "Blocked caller, number & sender",
                                subtitle = "Crimson block enabled. Last flagged: $lastScamFlagTime",
                                onClick = onBlock,
                                textColor = textColor,
                                subGreyColor = subGreyColor
                            )
                        }
                        if (isSpoofed) {
                            // The divider is drawn only when both rows are present, so a
                            // spoof-only page has no extra line above the spoof row.
                            if (isBlocked) HorizontalDivider(color = dividerColor, thickness = 1.dp)
                            // The spoof row only informs: its click handler is empty.
                            ListRow(
                                leading = {
                                    Text(
                                        text = "\u2297",
                                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                                        maxLines = 1,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier
                                            .size(42.dp)
                                            .background(ErrorCrimson.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                                            .wrapContentSize(Alignment.Center),
                                        color = ErrorCrimson
                                    )
                                },
                                title = "Spoof",
                                subtitle = "Duplicate number detected.",
                                onClick = {},
                                textColor = textColor,
                                subGreyColor = subGreyColor
                            )
                        }
                    }
                }
            }
        }
    }
}
