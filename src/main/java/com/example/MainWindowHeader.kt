/*
 * The main window's chrome around the tabs: the header (WhoCallerTopAppBar) with the active
 * destination's title, the personal apps button, the call alarms, the update dialog for an update
 * that is not forced and the overflow menu (TronConsoleDropdownMenu) with one row for each tab that
 * neither the bottom bar nor the personal apps menu reaches; its status row is the weather and
 * world-clock bar and the Family Shield and work shortcuts, as the header settings say. Below the
 * tabs, the quick-shortcut bar or, in the Tron look, the action dock sits above the bottom bar.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.WhoCallerTab
import com.example.ui.components.AppUpdateDialog
import com.example.ui.components.CallAlarmManagerDialog
import com.example.ui.components.FloatingActionDock
import com.example.ui.components.MinimalistWeatherAndClockBar
import com.example.ui.components.QuickShortcutBar
import com.example.ui.components.QuickShortcutBarTargets
import com.example.ui.components.TronConsoleDropdownMenu
import com.example.ui.components.TronConsoleMenuRow
import com.example.ui.components.WhoCallerTopAppBar
import com.example.ui.components.headerFor
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.AppUpdateInfo

/** The header's title for [tab]; the overflow menu's rows carry the same words. */
internal fun destinationTitle(tab: WhoCallerTab): String = when (tab) {
    // The product name makes the header draw the brand mark on the home tab.
    WhoCallerTab.CALLS -> "Whocaller App"
    WhoCallerTab.MESSAGES -> "Messages"
    WhoCallerTab.FAVORITES -> "Favorites"
    WhoCallerTab.BLOCKED -> "Blocked numbers"
    WhoCallerTab.SEARCH -> "Sherlock AI"
    WhoCallerTab.CONTACTS -> "Contacts"
    WhoCallerTab.DIALER -> "Dialer"
    WhoCallerTab.CALENDAR -> "Smart Calendar"
    WhoCallerTab.SETTINGS -> "Settings"
    WhoCallerTab.FAMILY_SHIELD -> "Family Shield"
    WhoCallerTab.WHATSAPP_WEB -> "WhatsApp Web"
    WhoCallerTab.BUSINESS -> "Business"
    WhoCallerTab.APPS_STORE -> "Personal apps"
    WhoCallerTab.AI_PROMPTS_GALLERY -> "AI prompt gallery"
    WhoCallerTab.ADMIN_PORTAL -> "Admin portal"
    WhoCallerTab.PROFILE -> "My profile"
    WhoCallerTab.PERSONAL_CHAT -> "Instant Chat"
    WhoCallerTab.MARKETPLACE -> "Marketplace"
    WhoCallerTab.SPAM_SHIELD -> "Spam Shield"
    WhoCallerTab.DOOM_AI_ANALYTICS -> "Doom AI"
    WhoCallerTab.WHO_CALLER_DRIVE -> "Drive"
}

/**
 * The overflow menu's rows: the tabs that neither the bottom bar nor the personal apps menu opens
 * (Settings too, which that menu reaches only through its Eye Comfort entry).
 */
internal val OVERFLOW_MENU_TABS: List<Pair<WhoCallerTab, ImageVector>> = listOf(
    WhoCallerTab.MESSAGES to Icons.Default.Email,
    WhoCallerTab.BLOCKED to Icons.Default.Block,
    WhoCallerTab.FAMILY_SHIELD to Icons.Default.Shield,
    WhoCallerTab.WHATSAPP_WEB to Icons.Default.Chat,
    WhoCallerTab.BUSINESS to Icons.Default.Work,
    WhoCallerTab.PROFILE to Icons.Default.Person,
    WhoCallerTab.SETTINGS to Icons.Default.Settings,
    WhoCallerTab.ADMIN_PORTAL to Icons.Default.AdminPanelSettings,
)

/**
 * The header of [activeTab]. [latestUpdate] is the last update check's answer; a forced update
 * never reaches here (its wall stands in front of the tabs).
 */
@Composable
internal fun MainWindowHeader(
    activeTab: WhoCallerTab,
    onSelectTab: (WhoCallerTab) -> Unit,
    userPrefs: UserPreferencesRepository,
    latestUpdate: AppUpdateInfo?,
) {
    var menuOpen by remember { mutableStateOf(false) }
    var alarmsOpen by remember { mutableStateOf(false) }
    var updateOpen by remember { mutableStateOf(false) }
    val weather by userPrefs.weatherCardEnabled.collectAsState(initial = false)
    val worldClock by userPrefs.worldClockEnabled.collectAsState(initial = false)
    val family by userPrefs.familyVisibleInHeader.collectAsState(initial = false)
    val workMode by userPrefs.workModeHeaderEnabled.collectAsState(initial = false)
    val destination = headerFor(activeTab)
    val updateAvailable = latestUpdate?.isUpdateAvailable == true && !latestUpdate.isForceUpdate
    val openPersonal = { onSelectTab(WhoCallerTab.APPS_STORE) }
    val openAlarms = { alarmsOpen = true }
    val openUpdate = { updateOpen = true }
    val openMenu = { menuOpen = true }
    val tron = WhoCallerThemeStyle.isTron()
    Box {
        WhoCallerTopAppBar(
            title = destinationTitle(activeTab),
            showBack = destination.showsBack,
            onBack = { destination.backTarget?.let(onSelectTab) },
            updateAvailable = updateAvailable,
            onAlarm = openAlarms,
            onUpdate = openUpdate,
            onMore = openMenu,
            onPersonal = openPersonal,
            personalSelected = activeTab == WhoCallerTab.APPS_STORE,
            statusContent = if (weather || worldClock || family || workMode) {
                { HeaderStatus(weather, worldClock, family, workMode, onSelectTab) }
            } else null,
            actions = {
                // The Tron header draws the controls itself; the plain one shows only this slot.
                if (!tron) {
                    HeaderIcon(Icons.Default.Person, "Personal", "header_personal_button", openPersonal)
                    HeaderIcon(Icons.Default.Alarm, "Alarm", "header_alarm_button", openAlarms)
                    HeaderIcon(Icons.Default.SystemUpdate, "Update", "header_update_button", openUpdate)
                    HeaderIcon(Icons.Default.MoreVert, "More options", "header_overflow_button", openMenu)
                }
            },
        )
        Box(Modifier.align(Alignment.TopEnd)) {
            TronConsoleDropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, scrollState = rememberScrollState()) {
                OVERFLOW_MENU_TABS.forEachIndexed { index, (tab, icon) ->
                    TronConsoleMenuRow(
                        label = destinationTitle(tab),
                        onClick = { menuOpen = false; onSelectTab(tab) },
                        icon = icon,
                        selected = tab == activeTab,
                        showDivider = index < OVERFLOW_MENU_TABS.lastIndex,
                    )
                }
            }
        }
    }
    if (alarmsOpen) CallAlarmManagerDialog(onDismiss = { alarmsOpen = false })
    if (updateOpen) AppUpdateDialog(onDismiss = { updateOpen = false })
}

@Composable
private fun HeaderIcon(icon: ImageVector, description: String, tag: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.testTag(tag)) { Icon(icon, contentDescription = description) }
}

/** The header's status row: weather and world clock, then the Family Shield and work shortcuts. */
@Composable
private fun HeaderStatus(weather: Boolean, worldClock: Boolean, family: Boolean, workMode: Boolean, onSelectTab: (WhoCallerTab) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        MinimalistWeatherAndClockBar(weatherEnabled = weather, worldClockEnabled = worldClock)
        if (family || workMode) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (family) TextButton(onClick = { onSelectTab(WhoCallerTab.FAMILY_SHIELD) }) { Text(destinationTitle(WhoCallerTab.FAMILY_SHIELD)) }
                if (workMode) TextButton(onClick = { onSelectTab(WhoCallerTab.BUSINESS) }) { Text(destinationTitle(WhoCallerTab.BUSINESS)) }
            }
        }
    }
}

/**
 * Above the bottom bar: the quick-shortcut bar on the four calling tabs, or in the Tron look the
 * action dock, right-aligned as its previews place it.
 */
@Composable
internal fun QuickAccessRow(activeTab: WhoCallerTab, onSelectTab: (WhoCallerTab) -> Unit) {
    val place = QuickShortcutBarTargets.placeOf(activeTab) ?: return
    if (WhoCallerThemeStyle.isTron()) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { FloatingActionDock(activeTab, onSelectTab) }
    } else {
        QuickShortcutBar(
            current = place,
            onSelect = { onSelectTab(QuickShortcutBarTargets.tabOf(it)) },
            onSearch = { onSelectTab(WhoCallerTab.SEARCH) },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        )
    }
}
