/*
 * Builds a fully expanded bottom sheet where the user turns the action icons on Call Logs and
 * Contact Book cards on or off, and sets two master options. The main composable collects every
 * flag it needs from UserPreferencesRepository as Compose state. It draws one toggle row for each
 * CallActionSwitch constant and sends every change through applyAction, which calls the matching
 * setter. Writes run in coroutines from the composition's scope, and no flag is kept locally, so a
 * switch moves only after the repository flow emits the stored value again. actionIcon and
 * actionTint give each constant its icon and colour, and the SPIDEY_ACTION_BAR case also rewrites
 * SpideyAiEngine's saved config.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.util.SpideyAiEngine
import kotlinx.coroutines.launch

/**
 * Global drawer to toggle visibility of action icons directly on Call Logs & Contact Book cards.
 *
 * Action rows are modelled from [CallActionSwitch] so every entry always has matching preference
 * wiring.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallActionVisibilityDrawer(
    onDismiss: () -> Unit,
    userPrefs: UserPreferencesRepository,
    modifier: Modifier = Modifier,
) {
    // The context is captured here only because applyAction needs it to load and save
    // SpideyAiEngine's config when SPIDEY_ACTION_BAR changes.
    val context = LocalContext.current
    // Launches from this scope are cancelled when the drawer leaves composition, so a bulk Show
    // all or Hide all still looping when the sheet closes can stop partway through the constants.
    val scope = rememberCoroutineScope()
    // With skipPartiallyExpanded set to true, the sheet has no half-open state; it opens straight
    // to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Each flag shows as on (initial = true) until the repository's first emission arrives, so for
    // a moment a stored false appears switched on.
    val showWhatsAppActions by userPrefs.showWhatsAppActionsEnabled.collectAsState(initial = true)
    val showContactTags by userPrefs.showContactTagsEnabled.collectAsState(initial = true)
    val showCloudLookup by userPrefs.showCloudLookupEnabled.collectAsState(initial = true)
    val showQuickActions by userPrefs.showQuickActionsEnabled.collectAsState(initial = true)
    val showFavoriteActions by userPrefs.showFavoriteActionsEnabled.collectAsState(initial = true)
    val showNotesActions by userPrefs.showNotesActionsEnabled.collectAsState(initial = true)
    val showFilesVaultActions by userPrefs.showFilesVaultActionsEnabled.collectAsState(initial = true)
    val showGoogleMeetActions by userPrefs.showGoogleMeetActionsEnabled.collectAsState(initial = true)
    val showRateReviewActions by userPrefs.showRateReviewActionsEnabled.collectAsState(initial = true)
    val showFollowUpActions by userPrefs.showFollowUpActionsEnabled.collectAsState(initial = true)
    val showPinActions by userPrefs.showPinActionsEnabled.collectAsState(initial = true)
    val showCopyAction by userPrefs.showCopyActionEnabled.collectAsState(initial = true)
    val callActionDrawerEnabled by userPrefs.callActionDrawerEnabled.collectAsState(initial = true)
    // Unlike the other flags, collapsible icons start as off (initial = false) before the first
    // emission.
    val collapsibleActionIcons by userPrefs.collapsibleActionIconsEnabled.collectAsState(initial = false)
    // This flag is seeded from isSpideyAiEnabledSync() instead of a constant, so the first frame
    // uses that call's result rather than a fixed default.
    val spideyAiEnabled by userPrefs.spideyAiEnabled.collectAsState(initial = userPrefs.isSpideyAiEnabledSync())

    // Tron theme: transparent sheet drawn over the radiant plate.
    val tron = WhoCallerThemeStyle.isTron()
    // When tron is true, the container is transparent and the tronRadiantPlate modifier draws the
    // background. Swiping the sheet down or tapping outside it calls onDismiss, the same callback
    // used by the close icon and the Done button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier.then(if (tron) Modifier.tronRadiantPlate(18.dp) else Modifier),
        sheetState = sheetState,
        shape = AppShape.sheet,
        containerColor = if (tron) Color.Transparent
            else MaterialTheme.colorScheme.surface,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 40.dp, height = 4.dp)
                    .clip(AppShape.pill)
                    .background(
                        if (tron) TronGold.copy(alpha = 0.75f)
                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
                    )
            )
        }
    ) {
      // The content fills the sheet's width, keeps 28dp clear at the bottom and scrolls
      // vertically, so the full list of toggle rows can be reached on short screens.
      TronConsoleSheetContent(modifier = Modifier
          .fillMaxWidth()
        .padding(horizontal = 18.dp)
        .padding(bottom = 28.dp)
        .verticalScroll(rememberScrollState())
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weight(1f) makes the icon and title block take all the width the close button
            // leaves, so the close button is never pushed off the row.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    MaterialTheme.colorScheme.primary,
                                    MaterialTheme.colorScheme.secondary
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is decorative (null description) because the title text beside it
                    // already names the sheet.
                    TronIcon(
                        Icons.Default.Tune,
                        null,
                        Modifier.size(20.dp),
                        MaterialTheme.colorScheme.onPrimary
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                // This Column also takes weight(1f), so a long title wraps inside the space it is
                // given instead of widening the row.
                Column(modifier = Modifier.weight(1f)) {
                    val titleStyle: TextStyle
                    val titleColor: Color
                    // Both branches pass the same min and max to fluid for the size, so only the
                    // base style, weight and colour depend on the theme.
                    if (tron) {
                        titleStyle = TronType.displayName.copy(
                            fontSize = AppTokens.Type.titleSm.fluid(min = 15.sp, max = 18.sp)
                        )
                        titleColor = TronGold
                    } else {
                        titleStyle = MaterialTheme.typography.titleMedium.copy(
                            fontSize = AppTokens.Type.titleSm.fluid(min = 15.sp, max = 18.sp),
                            fontWeight = FontWeight.Bold
                        )
                        titleColor = MaterialTheme.colorScheme.onSurface
                    }
                    Text(
                        text = "Card Actions & Drawer Settings",
                        color = titleColor,
                        style = titleStyle
                    )
                    Text(
                        text = "Configure action icons on Call Logs & Contact Book",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppTokens.Type.labelSm,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The close button and the Done button both just call onDismiss. Nothing has to be
            // saved on close, because every switch has already written its own value.
            IconButton(onClick = onDismiss) {
                Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The three bulk buttons share the row equally through weight(1f) and keep a 48dp
            // minimum height, so each stays an adequate touch target.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The loop goes over every CallActionSwitch constant in declaration order
                        // and persists each one in turn within a single coroutine. Because
                        // SPIDEY_ACTION_BAR is one of the constants, Show all also turns that
                        // preference on and rewrites the engine config.
                        for (action in CallActionSwitch.values()) {
                            applyAction(action, userPrefs, true, context)
                        }
                    }
                },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                shape = AppShape.pill,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
            ) {
                Text("Show all")
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Hide all runs the same loop with false, so it also turns off the
                        // SPIDEY_ACTION_BAR preference and its engine config. It does not touch
                        // the drawer shortcut or the collapsible-icons setting.
                        for (action in CallActionSwitch.values()) {
                            applyAction(action, userPrefs, false, context)
                        }
                    }
                },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                shape = AppShape.pill,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
            ) {
                Text("Hide all")
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Defaults first turns every action on, as Show all does, and only then
                        // turns collapsible icons off. The drawer shortcut flag keeps whatever
                        // value it already had.
                        for (action in CallActionSwitch.values()) {
                            applyAction(action, userPrefs, true, context)
                        }
                        // This runs only after the loop, because every applyAction call before it
                        // suspends until it finishes.
                        userPrefs.setCollapsibleActionIconsEnabled(false)
                    }
                },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                shape = AppShape.pill,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
            ) {
                Text("Defaults")
            }
        }

        Spacer(modifier = Modifier.height(14.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        Spacer(modifier = Modifier.height(10.dp))

        // Master row for the drawer shortcut.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.button,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    TronIcon(
                        Icons.Default.Settings,
                        null,
                        Modifier.size(20.dp),
                        MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        // The title and subtitle come from CallActionMasterSwitch.DRAWER_SHORTCUT,
                        // so changing that constant changes the text here.
                        Text(
                            text = CallActionMasterSwitch.DRAWER_SHORTCUT.title,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = com.example.ui.theme.AppTokens.Type.labelLg,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = CallActionMasterSwitch.DRAWER_SHORTCUT.subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = com.example.ui.theme.AppTokens.Type.labelSm
                        )
                    }
                }
                // The switch shows the collected callActionDrawerEnabled value and only launches a
                // write. Its position changes when the flow re-emits, not at the moment of the
                // tap.
                Switch(
                    checked = callActionDrawerEnabled,
                    onCheckedChange = { scope.launch { userPrefs.setCallActionDrawerEnabled(it) } },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.primary
                    )
                )
            }
        }

        // Collapsible action icons
        Spacer(modifier = Modifier.height(8.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.button,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    TronIcon(
                        Icons.Default.Visibility,
                        null,
                        Modifier.size(20.dp),
                        MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        Text(
                            text = CallActionMasterSwitch.COLLAPSIBLE_ICONS.title,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = com.example.ui.theme.AppTokens.Type.labelLg,
                            fontWeight = FontWeight.Bold
                        )
                        // The subtitle follows the live state. When collapsibleActionIcons is true
                        // it describes the fold button on cards; when false it says the icons are
                        // always visible.
                        Text(
                            text = if (collapsibleActionIcons)
                                "Enabled — Cards carry a button that folds the action icons away"
                            else "Disabled — Action icons are always visible",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = com.example.ui.theme.AppTokens.Type.labelSm
                        )
                    }
                }
                // Unlike the action rows, only the Switch itself responds to taps here; the rest
                // of the card is not clickable.
                Switch(
                    checked = collapsibleActionIcons,
                    onCheckedChange = { scope.launch { userPrefs.setCollapsibleActionIconsEnabled(it) } },
                    colors = SwitchDefaults.colors(checkedThumbColor = MaterialTheme.colorScheme.primary)
                )
            }
        }

        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = "ACTION ICONS VISIBILITY (CALL LOGS & CONTACTS)",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp
        )
        Spacer(modifier = Modifier.height(8.dp))

        // Iterate over the enum so every action is always present with a consistent, data-driven row.
        for (action in CallActionSwitch.values()) {
            // This maps each constant to its collected flag, and it must match the setter
            // applyAction picks for the same constant. The names differ in places:
            // DIRECTORY_SEARCH reads showCloudLookup and is written by setCloudLookupEnabled, and
            // SHARE reads showQuickActions and is written by setQuickActionsEnabled. Since this
            // when is an expression with no else branch, adding a constant does not compile until
            // it has a case here.
            val checked = when (action) {
                CallActionSwitch.SPIDEY_ACTION_BAR -> spideyAiEnabled
                CallActionSwitch.DIRECTORY_SEARCH -> showCloudLookup
                CallActionSwitch.WHATSAPP -> showWhatsAppActions
                CallActionSwitch.NOTES -> showNotesActions
                CallActionSwitch.RATINGS -> showRateReviewActions
                CallActionSwitch.TAGS -> showContactTags
                CallActionSwitch.FILES -> showFilesVaultActions
                CallActionSwitch.GOOGLE_MEET -> showGoogleMeetActions
                CallActionSwitch.FOLLOW_UP -> showFollowUpActions
                CallActionSwitch.PIN -> showPinActions
                CallActionSwitch.COPY -> showCopyAction
                CallActionSwitch.FAVORITES -> showFavoriteActions
                CallActionSwitch.SHARE -> showQuickActions
            }
            // onCheckedChange receives the new value, which the row's Switch supplies directly and
            // the row click works out by inverting checked. Each tap launches its own write.
            ActionIconToggleRow(
                vector = actionIcon(action),
                tint = actionTint(action),
                title = action.title,
                subtitle = action.subtitle,
                checked = checked,
                onCheckedChange = { enabled ->
                    scope.launch { applyAction(action, userPrefs, enabled, context) }
                }
            )
        }

        // The 18dp gap separates the last toggle row from the Done button.
        Spacer(modifier = Modifier.height(18.dp))

        // Done does only what dismissing does; there is no separate save step.
        Button(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = AppShape.button,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            Text("Done")
        }
      }
    }
}

// ── Row composables ─────────────────────────────────────────────────────────────

/** A single action row: icon chip, title/subtitle and a checked toggle. */
@Composable
private fun ActionIconToggleRow(
    vector: ImageVector,
    tint: Color,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // toggle sends the inverse of the current checked value; for example, checked = true calls
    // onCheckedChange(false). It is keyed on both checked and onCheckedChange, so a new value or
    // callback rebuilds it and it never sends an inverse based on an old state.
    val toggle = remember(checked, onCheckedChange) { { onCheckedChange(!checked) } }
    // The clickable modifier comes before the padding, so the touch area includes the 7dp vertical
    // and 2dp horizontal insets. Tapping anywhere on the row and tapping the Switch both end up in
    // the same onCheckedChange.
    Row(
        modifier = modifier
            .fillMaxWidth()
            // Click anywhere on the row flips the switch (in addition to the switch itself).
            .clickable(onClick = toggle)
            .padding(vertical = 7.dp, horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The weight(1f) keeps the Switch at its natural size at the end of the row, while the
        // icon chip and text share the remaining width.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // Tinted circle behind the action's icon.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(tint.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description; the title Text right beside it names the
                // action.
                TronIcon(
                    vector,
                    null,
                    Modifier.size(17.dp),
                    tint
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            // The text column is weighted too, so long titles and subtitles wrap instead of
            // pushing the Switch off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = com.example.ui.theme.AppTokens.Type.labelLg,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = com.example.ui.theme.AppTokens.Type.labelSm
                )
            }
        }
        // The switch is coloured with the action's tint: the thumb at full strength and the track
        // at 0.35 alpha. Each row's switch therefore matches its icon chip.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.padding(start = 6.dp),
            colors = SwitchDefaults.colors(
                checkedThumbColor = tint,
                checkedTrackColor = tint.copy(alpha = 0.35f)
            )
        )
    }
}

// ── Action metadata (data-driven) ───────────────────────────────────────────────

private fun actionIcon(action: CallActionSwitch): ImageVector = when (action) {
    CallActionSwitch.SPIDEY_ACTION_BAR -> Icons.Default.Bolt
    CallActionSwitch.DIRECTORY_SEARCH -> Icons.Default.Search
    CallActionSwitch.WHATSAPP -> Icons.AutoMirrored.Filled.Message
    CallActionSwitch.NOTES -> Icons.Default.Edit
    CallActionSwitch.RATINGS -> Icons.Default.RateReview
    CallActionSwitch.TAGS -> Icons.Default.Bookmark
    CallActionSwitch.FILES -> Icons.Default.Folder
    CallActionSwitch.GOOGLE_MEET -> Icons.Default.Videocam
    CallActionSwitch.FOLLOW_UP -> Icons.Default.Alarm
    CallActionSwitch.PIN -> Icons.Default.PushPin
    CallActionSwitch.COPY -> Icons.Default.ContentCopy
    CallActionSwitch.FAVORITES -> Icons.Default.Star
    CallActionSwitch.SHARE -> Icons.Default.Share
}

@Composable
private fun actionTint(action: CallActionSwitch): Color = when (action) {
    CallActionSwitch.SPIDEY_ACTION_BAR -> MaterialTheme.colorScheme.primary
    CallActionSwitch.DIRECTORY_SEARCH -> MaterialTheme.colorScheme.primary
    CallActionSwitch.WHATSAPP -> Color(0xFF10B981)
    CallActionSwitch.NOTES -> Color(0xFFD97706)
    CallActionSwitch.RATINGS -> Color(0xFFF59E0B)
    CallActionSwitch.TAGS -> MaterialTheme.colorScheme.primary
    CallActionSwitch.FILES -> Color(0xFF8B5CF6)
    CallActionSwitch.GOOGLE_MEET -> Color(0xFF0284C7)
    CallActionSwitch.FOLLOW_UP -> Color(0xFFEC4899)
    CallActionSwitch.PIN -> Color(0xFFE11D48)
    CallActionSwitch.COPY -> MaterialTheme.colorScheme.primary
    CallActionSwitch.FAVORITES -> Color(0xFFF59E0B)
    CallActionSwitch.SHARE -> Color(0xFF0EA5E9)
}

// ── Preference wiring ───────────────────────────────────────────────────────────

/** Persist a single action switch. */
private suspend fun applyAction(
    action: CallActionSwitch,
    userPrefs: UserPreferencesRepository,
    turnedOn: Boolean,
    context: Context
) {
    // This when chooses exactly one repository setter for each constant. Every constant needs a
    // branch here, as it does in the checked mapping, actionIcon and actionTint, or its switch
    // would show a value that nothing writes.
    when (action) {
        CallActionSwitch.COPY -> {
            userPrefs.setCopyActionEnabled(turnedOn)
        }
        CallActionSwitch.WHATSAPP -> {
            userPrefs.setWhatsAppActionsEnabled(turnedOn)
        }
        CallActionSwitch.DIRECTORY_SEARCH -> {
            userPrefs.setCloudLookupEnabled(turnedOn)
        }
        CallActionSwitch.NOTES -> {
            userPrefs.setNotesActionsEnabled(turnedOn)
        }
        CallActionSwitch.RATINGS -> {
            userPrefs.setRateReviewActionsEnabled(turnedOn)
        }
        CallActionSwitch.TAGS -> {
            userPrefs.setContactTagsEnabled(turnedOn)
        }
        CallActionSwitch.FILES -> {
            userPrefs.setFilesVaultActionsEnabled(turnedOn)
        }
        CallActionSwitch.GOOGLE_MEET -> {
            userPrefs.setGoogleMeetActionsEnabled(turnedOn)
        }
        CallActionSwitch.FOLLOW_UP -> {
            userPrefs.setFollowUpActionsEnabled(turnedOn)
        }
        CallActionSwitch.PIN -> {
            userPrefs.setPinActionsEnabled(turnedOn)
        }
        CallActionSwitch.FAVORITES -> {
            userPrefs.setFavoriteActionsEnabled(turnedOn)
        }
        CallActionSwitch.SHARE -> {
            userPrefs.setQuickActionsEnabled(turnedOn)
        }
        // This is the only branch that writes to two places. It stores the preference first, so
        // the collected spideyAiEnabled flag updates, and then it updates the engine's own stored
        // config.
        CallActionSwitch.SPIDEY_ACTION_BAR -> {
            // Persist the preference and mirror it into the engine config.
            userPrefs.setSpideyAiEnabled(turnedOn)
            // The config is loaded fresh on every toggle, then rebuilt with copy using turnedOn as
            // the first argument and saved. Every other value in the loaded config is carried over
            // unchanged.
            val cfg = SpideyAiEngine.loadConfig(context)
            SpideyAiEngine.saveConfig(context, cfg.copy(turnedOn))
        }
    }
}
