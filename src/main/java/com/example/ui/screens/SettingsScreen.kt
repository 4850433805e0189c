/*
 * The Settings tab: switches for the call, AI, header, launch-tab, eye-comfort and spam-blocking
 * choices, the call-list action icons, the default calling SIM, the voice announcement and the
 * ringtones (read from the settings state and written through the Set* pieces), and the rows that
 * open the call-screen look, contact restore and backup, update check, cache reset and the screens
 * reached from settings, and the blocked callers with an unblock button each (SettingsUnblockItem).
 * The backup and special-access rows are in SettingsAccountRows; the Venom & Spidey AI row opens
 * SpideyAiSettingsScreen, and its test call VenomLiveCallScreen.
 * The calling-SIM and voice-announcement setters, the unblock card and its accents stand at the
 * bottom.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.SettingsActions
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.WhoCallerTab
import com.example.ui.components.TronConsoleNotifier
import com.example.util.CallerNameAnnouncer
import com.example.util.EyeProtectorPreference
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    userPrefs: UserPreferencesRepository,
    actions: SettingsActions,
    onOpenTab: (WhoCallerTab) -> Unit,
    onOpenUsage: () -> Unit,
    onBackUpContacts: () -> Unit,
    onAutoBackup: () -> Unit = {},
    onClearCache: () -> Unit,
    modifier: Modifier = Modifier,
    blockedCallers: List<com.example.data.model.CallerEntity> = emptyList(),
    onUnblock: (com.example.data.model.CallerEntity) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember { EncryptedSettingsState() }
    LaunchedEffect(userPrefs) {
        launch { collectAutoLoudspeakerEnabled(userPrefs, state) }
        launch { collectVenomAiMasterEnabled(userPrefs, state) }
        launch { collectWorkModeHeaderEnabled(userPrefs, state) }
        launch { collectFamilyVisibleInHeader(userPrefs, state) }
    }
    val autoBlock by userPrefs.autoBlockEnabled.collectAsState(initial = true)
    val weatherCard by userPrefs.weatherCardEnabled.collectAsState(initial = true)
    val worldClock by userPrefs.worldClockEnabled.collectAsState(initial = false)
    var showActionDrawer by remember { mutableStateOf(false) }
    if (showActionDrawer) com.example.ui.components.CallActionVisibilityDrawer(onDismiss = { showActionDrawer = false }, userPrefs = userPrefs)
    var businessDefault by remember { mutableStateOf(userPrefs.isDefaultTabBusinessEnabledSync()) }
    val eyeProtector by EyeProtectorPreference.enabled.collectAsState()
    val callingSim by userPrefs.defaultCallingSim.collectAsState(initial = "ALWAYS_ASK")
    // Each switch starts from the stored value and is written through its Set* piece.
    fun stored(read: () -> Boolean) = mutableStateOf(read())
    val voiceAnnouncement = remember { stored(userPrefs::isVoiceCallerAnnouncementEnabledSync) }
    val cloudLookup = remember { stored(userPrefs::isCloudLookupEnabledSync) }
    val autoSaveNumbers = remember { stored(userPrefs::isAutoSaveBusinessLogsEnabledSync) }
    val showRatings = remember { stored(userPrefs::isShowRatingsAndReviewsCountSync) }
    val collapsibleIcons = remember { stored(userPrefs::isCollapsibleActionIconsEnabledSync) }
    val quickActions = remember { stored(userPrefs::isQuickActionsEnabledSync) }
    val whatsAppActions = remember { stored(userPrefs::isWhatsAppActionsEnabledSync) }
    val favoriteActions = remember { stored(userPrefs::isFavoriteActionsEnabledSync) }
    val pinActions = remember { stored(userPrefs::isPinActionsEnabledSync) }
    val followUpActions = remember { stored(userPrefs::isFollowUpActionsEnabledSync) }
    val commentActions = remember { stored(userPrefs::isCommentActionsEnabledSync) }
    val contactTags = remember { stored(userPrefs::isContactTagsEnabledSync) }
    fun toggle(label: String, value: androidx.compose.runtime.MutableState<Boolean>, save: suspend (Boolean) -> Unit): @Composable () -> Unit = {
        Toggle(label, value.value) { value.value = it; scope.launch { save(it) } }
    }
    // The system ringtone picker answers with the chosen tone (or none for the default).
    var ringtoneTarget by remember { mutableStateOf<String?>(null) }
    val ringtonePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val target = ringtoneTarget ?: return@rememberLauncherForActivityResult
        ringtoneTarget = null
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        @Suppress("DEPRECATION")
        val uri = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        scope.launch {
            when (target) {
                "caller" -> setCallerRingtoneUri(userPrefs, uri, context)
                "sms" -> setSmsRingtoneUri(userPrefs, uri, context)
                "alarm" -> setAlarmRingtoneUri(userPrefs, uri, context)
                else -> setNotificationRingtoneUri(userPrefs, uri, context)
            }
        }
    }
    fun pickRingtone(target: String, type: Int) {
        ringtoneTarget = target
        ringtonePicker.launch(
            Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        )
    }

    // The Venom & Spidey AI row opens its settings, whose test call opens the live call screen.
    var aiPage by remember { mutableStateOf<String?>(null) }
    when (aiPage) {
        "settings" -> return SpideyAiSettingsScreen(onNavigateBack = { aiPage = null }, onStartTestCall = { aiPage = "test_call" }, modifier = modifier)
        "test_call" -> return VenomLiveCallScreen(onEndCall = { aiPage = "settings" }, onOpenSettings = { aiPage = "settings" }, modifier = modifier)
    }

    LazyColumn(modifier.fillMaxSize()) {
        item { Header("Calls") }
        item { Toggle("Block reported spam automatically", autoBlock) { scope.launch { userPrefs.setAutoBlockEnabled(it) } } }
        item { Toggle("Loudspeaker on when a call connects", state.autoLoudspeakerEnabled) { scope.launch { setAutoLoudspeakerEnabled(userPrefs, it) } } }
        item { toggle("Say the caller's name aloud", voiceAnnouncement) { setVoiceCallerAnnouncement(userPrefs, it) }() }
        item { toggle("Look callers up in the cloud", cloudLookup) { setCloudLookupEnabled(userPrefs, it, context) }() }
        item { toggle("File call-log numbers for me", autoSaveNumbers) { AutoSaveToggle(it, context, userPrefs); autoSaveNumbers.value = userPrefs.isAutoSaveBusinessLogsEnabledSync() }() }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Calling SIM", Modifier.weight(1f))
                listOf("SIM_1" to "SIM 1", "SIM_2" to "SIM 2", "ALWAYS_ASK" to "Ask").forEach { (value, label) ->
                    androidx.compose.material3.FilterChip(
                        selected = if (value == "ALWAYS_ASK") callingSim != "SIM_1" && callingSim != "SIM_2" else callingSim == value,
                        onClick = {
                            scope.launch {
                                when (value) {
                                    "SIM_1" -> setCallingSimToSim1(userPrefs, context)
                                    "SIM_2" -> setCallingSimToSim2(userPrefs, context)
                                    else -> setCallingSimToAlwaysAsk(userPrefs, context)
                                }
                            }
                        },
                        label = { Text(label) },
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }
            }
            HorizontalDivider()
        }
        item { Link("Call screen look", actions.openCallScreenLook) }
        item { Link("Blocked numbers") { onOpenTab(WhoCallerTab.BLOCKED) } }
        item { Link("Spam shield") { onOpenTab(WhoCallerTab.SPAM_SHIELD) } }
        if (blockedCallers.isNotEmpty()) {
            item { Header("Blocked callers") }
            items(blockedCallers.size, key = { "blocked_" + blockedCallers[it].phone }) { index ->
                SettingsUnblockItem(this, index, blockedCallers, onUnblock)
            }
        }
        item { Header("Ringtones") }
        item { Link("Caller ringtone") { pickRingtone("caller", RingtoneManager.TYPE_RINGTONE) } }
        item { Link("SMS tone") { pickRingtone("sms", RingtoneManager.TYPE_NOTIFICATION) } }
        item { Link("Alarm tone") { pickRingtone("alarm", RingtoneManager.TYPE_ALARM) } }
        item { Link("Notification tone") { pickRingtone("notification", RingtoneManager.TYPE_NOTIFICATION) } }
        item { Header("Call list") }
        item { Link("Card action icons") { showActionDrawer = true } }
        item { toggle("Show ratings and review counts", showRatings) { setShowRatingsAndReviewsCount(userPrefs, it, context) }() }
        item { toggle("Fold the action icons", collapsibleIcons) { setCollapsibleActionIconsEnabled(userPrefs, it, context) }() }
        item { toggle("Quick actions", quickActions) { setQuickActionsEnabled(userPrefs, it, context) }() }
        item { toggle("WhatsApp actions", whatsAppActions) { setWhatsAppActionsEnabled(userPrefs, it, context) }() }
        item { toggle("Favourite actions", favoriteActions) { setFavoriteActionsEnabled(userPrefs, it, context) }() }
        item { toggle("Pin actions", pinActions) { setPinActionsEnabled(userPrefs, it, context) }() }
        item { toggle("Follow-up actions", followUpActions) { setFollowUpActionsEnabled(userPrefs, it, context) }() }
        item { toggle("Comment actions", commentActions) { setCommentActionsEnabled(userPrefs, it, context) }() }
        item { toggle("Contact tags", contactTags) { setContactTagsEnabled(userPrefs, it, context) }() }
        item { Header("Assistant and look") }
        item { Toggle("Venom & Spidey AI", state.venomAiMasterEnabled, onOpen = { aiPage = "settings" }) { state.venomAiMasterEnabled = it; actions.setAiEngines(it) } }
        item { Toggle("Work mode header", state.workModeHeaderEnabled) { state.workModeHeaderEnabled = it; actions.setWorkModeHeader(it) } }
        item { Toggle("Weather in the header", weatherCard) { scope.launch { updateWeatherCardEnabled(userPrefs, it, context) } } }
        item { Toggle("World clock in the header", worldClock) { scope.launch { updateWorldClockEnabled(userPrefs, it) } } }
        item { Toggle("Family Shield in the header", state.familyVisibleInHeader) { state.familyVisibleInHeader = it; scope.launch { updateFamilyVisibleInHeader(userPrefs, it) } } }
        item { Toggle("Open WhoCaller Work first", businessDefault) { businessDefault = it; scope.launch { setDefaultTabBusinessEnabled(userPrefs, it, context) } } }
        item { Toggle("Eye comfort", eyeProtector) { setEyeProtectorEnabled(context, it) } }
        item { Header("Contacts and data") }
        item { Link("Back up my contact book", onBackUpContacts) }
        item { Link("Restore my contact book", actions.restoreContacts) }
        settingsBackupRows(userPrefs, onAutoBackup)
        item { Link("Clear cache and re-read contacts", onClearCache) }
        item { Header("Special access") }
        settingsSpecialAccessRows()
        item { Header("Account") }
        item { Link("My profile") { onOpenTab(WhoCallerTab.PROFILE) } }
        settingsProfileRows(userPrefs)
        item { Link("Usage and billing", onOpenUsage) }
        item { Link("Check for updates", actions.checkForUpdate) }
    }
}

@Composable
private fun Header(text: String) {
    Text(text, Modifier.padding(start = 16.dp, top = 20.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}

/** A switch row; with [onOpen], a tap on the row opens its page and only the switch toggles. */
@Composable
internal fun Toggle(label: String, checked: Boolean, onOpen: (() -> Unit)? = null, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onOpen?.invoke() ?: onChange(!checked) }.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
    HorizontalDivider()
}

@Composable
internal fun Link(label: String, onClick: () -> Unit) {
    Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp))
    HorizontalDivider()
}

/*
 * Stores SIM_1 as the default calling SIM, then shows a confirmation once the suspending write has
 * returned.
 */
private suspend fun setCallingSimToSim1(
    userPrefs: UserPreferencesRepository,
    context: Context
) {
    userPrefs.setDefaultCallingSim("SIM_1")
    TronConsoleNotifier.notify(context, "✅ Default calling SIM set to SIM 1")
}

/*
 * Stores SIM_2 as the default calling SIM, then shows a confirmation once the suspending write has
 * returned.
 */
private suspend fun setCallingSimToSim2(
    userPrefs: UserPreferencesRepository,
    context: Context
) {
    userPrefs.setDefaultCallingSim("SIM_2")
    TronConsoleNotifier.notify(context, "✅ Default calling SIM set to SIM 2")
}

/*
 * Stores ALWAYS_ASK as the default calling SIM, then confirms with a message describing this as
 * enabling the dual SIM buttons.
 */
private suspend fun setCallingSimToAlwaysAsk(
    userPrefs: UserPreferencesRepository,
    context: Context
) {
    userPrefs.setDefaultCallingSim("ALWAYS_ASK")
    TronConsoleNotifier.notify(context, "✅ Dual SIM buttons enabled")
}

/*
 * Saves the voice caller announcement preference; turning it off also calls
 * CallerNameAnnouncer.stop(), while turning it on only stores the value.
 */
private suspend fun setVoiceCallerAnnouncement(
    userPrefs: UserPreferencesRepository,
    isChecked: Boolean
) {
    userPrefs.setVoiceCallerAnnouncementEnabled(isChecked)
    if (!isChecked) {
        CallerNameAnnouncer.stop()
    }
}

/*
 * Renders one blocked caller in a lazy list as a full-width, outlined surface card with a red
 * accent. The card's content and the unblock action come from SettingsUnblockCardContent.
 */
@Composable
internal fun SettingsUnblockItem(
    scope: androidx.compose.foundation.lazy.LazyItemScope,
    index: Int,
    items: List<com.example.data.model.CallerEntity>,
    onUnblockClick: (com.example.data.model.CallerEntity) -> Unit,
) {
    // The index must be within the bounds of items, or the lookup throws.
    val caller = items[index]
    SettingsTronCard(
        modifier = Modifier.fillMaxWidth(),
        shape = com.example.ui.theme.AppShape.button,
        colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        accent = SettingsConsoleAccent.Red,
    ) {
        // The callback receives this same caller entity, so the handler acts on the item shown.
        SettingsUnblockCardContent(onUnblockClick = onUnblockClick, caller = caller)
    }
}

/** An outlined settings card whose left edge carries the [accent] colour. */
@Composable
private fun SettingsTronCard(
    modifier: Modifier,
    shape: androidx.compose.ui.graphics.Shape,
    colors: androidx.compose.material3.CardColors,
    border: androidx.compose.foundation.BorderStroke,
    accent: SettingsConsoleAccent,
    content: @Composable () -> Unit,
) {
    androidx.compose.material3.Card(modifier.padding(horizontal = 16.dp, vertical = 4.dp), shape = shape, colors = colors, border = border) {
        Row(Modifier.fillMaxWidth().height(androidx.compose.foundation.layout.IntrinsicSize.Min)) {
            androidx.compose.foundation.layout.Box(
                Modifier.fillMaxHeight().width(4.dp).background(accent.edge)
            )
            androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { content() }
        }
    }
}

/** The blocked caller's name and number, and the button that unblocks them. */
@Composable
private fun SettingsUnblockCardContent(
    onUnblockClick: (com.example.data.model.CallerEntity) -> Unit,
    caller: com.example.data.model.CallerEntity,
) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            Text(caller.name.ifBlank { caller.phone }, style = MaterialTheme.typography.titleSmall)
            if (caller.name.isNotBlank()) Text(caller.phone, style = MaterialTheme.typography.bodySmall)
        }
        androidx.compose.material3.TextButton(onClick = { onUnblockClick(caller) }) {
            Text("Unblock", color = SettingsConsoleAccent.Red.accent)
        }
    }
}

/*
 * Pairs each settings console accent color with an edge color from the theme.
 */
private enum class SettingsConsoleAccent(val accent: androidx.compose.ui.graphics.Color, val edge: androidx.compose.ui.graphics.Color) {
    Cyan(com.example.ui.theme.TronCyan, com.example.ui.theme.TronCyanBright),
    Blue(com.example.ui.theme.TronBlue, com.example.ui.theme.TronCyanBright),
    Gold(com.example.ui.theme.TronGold, com.example.ui.theme.TronGoldBright),
    /**
     * Green and Red reuse their accent as the edge, while the other entries take a brighter edge
     * color, and Cyan and Blue share the same one.
     */
    Green(com.example.ui.theme.TronOnline, com.example.ui.theme.TronOnline),
    Red(com.example.ui.theme.TronRed, com.example.ui.theme.TronRed)
}
