/*
 * Draws a full-screen dimmed overlay holding a sheet where alarms are browsed, created and
 * adjusted, with every label, color and icon chosen by comparing strings. Two string keys drive
 * it: the caller's selectedType sets the header, chips, create button and empty state, and each
 * alarm's own alarmType sets its card. The function keeps no state of its own. Clicks write into
 * the MutableState parameters (selectedType, pickerOpen, formOpen, editing, pendingToggle,
 * pendingDelete), and the caller must react to them. A few card controls skip that route: they
 * call callAlarmDao().update or the coordinator directly, or start an activity with the given
 * context.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PhoneCallback
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.data.model.FamilyMemberEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.blueLight
import com.example.ui.theme.errorRed
import com.example.ui.theme.fluid
import com.example.ui.theme.greenLight
import com.example.ui.theme.pinkLight
import com.example.ui.theme.successGreen
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronSurface
import com.example.ui.theme.videoActionPurple

/**
 * The opt-in is needed because the AI_STATUS card section uses FlowRow, which is marked with
 * ExperimentalLayoutApi. Every parameter is read-only input or caller-owned state; alarms is shown
 * in the order given and is never filtered here.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CallAlarmManagerDialogContent(
    hideChips: Boolean,
    alarms: List<CallAlarmEntity>,
    listState: LazyListState,
    context: Context,
    database: WhoCallerDatabase,
    editing: MutableState<CallAlarmEntity?>,
    onClose: () -> Unit,
    selectedType: MutableState<String>,
    showCallChip: Boolean,
    callSelected: Boolean,
    showFamilyChip: Boolean,
    showStaffChip: Boolean,
    pickerOpen: MutableState<Boolean>,
    formOpen: MutableState<Boolean>,
    familyMembersState: MutableState<List<FamilyMemberEntity>>,
    pendingDelete: MutableState<CallAlarmEntity?>,
    pendingToggle: MutableState<CallAlarmEntity?>
) {
    // The scrim fills the whole screen with black at 0.55 alpha. The 12dp and 20dp padding keeps
    // the centered sheet off the screen edges, so the sheet's fillMaxHeight fraction applies to
    // the height left after the 40dp of vertical padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 12.dp, vertical = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        // isTron is read once, and both the clip shape and the background below branch on it. This
        // keeps the painted plate and the clip in the same style; they must change together or the
        // background will spill past the clipped outline.
        val isTron = WhoCallerThemeStyle.isTron
        // The sheet spans the full padded width and 94% of the padded height, leaving a strip of
        // scrim visible above and below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .clip(if (isTron) TronCutShape(14.dp) else AppShape.sheet)
                .then(
                    if (isTron) {
                        // The 14.dp passed here matches the 14.dp given to TronCutShape in the
                        // clip just above. If one of the two values changes, the other must change
                        // with it so the plate lines up with the cut corners.
                        Modifier.tronRadiantPlate(
                            14.dp,
                            tronSurface,
                            tronGold,
                            tronGoldBright
                        )
                    } else {
                        // The non-Tron path paints the surface color with the same AppShape.sheet
                        // used in the clip, so the shape is both filled and clipped identically.
                        Modifier.background(
                            MaterialTheme.colorScheme.surface,
                            AppShape.sheet
                        )
                    }
                )
        ) {
            // The Column stacks, in order, the header, the optional chip strip, the create button,
            // and then either the empty state or the alarm list. Whichever of the last two is
            // shown gets weight(1f), so it takes all the height the fixed-size parts leave over.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                // SpaceBetween pins the close button to the right end, whatever the width of the
                // title group.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) limits the icon-and-title group to the width the close button
                    // leaves free. Long subtitles then wrap inside it instead of pushing the close
                    // button out of the row.
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // This header's five when-blocks and the create button's color and text
                        // all share one mapping: "CALL", then "MEME_VIDEO" or "MEME", then
                        // "STAFF", then "FAMILY", with else covering "VIDEO_ACTION" and any
                        // unknown value. A new type needs a branch in each of them. For example,
                        // "VIDEO_ACTION" falls to else and gets videoActionPurple at 0.2 alpha
                        // here.
                        val headerBg = when (selectedType.value) {
                            "CALL" -> blueLight.copy(alpha = 0.2f)
                            "MEME_VIDEO", "MEME" -> Color(0xFFFF6D00).copy(alpha = 0.2f)
                            "STAFF" -> greenLight.copy(alpha = 0.2f)
                            "FAMILY" -> pinkLight.copy(alpha = 0.2f)
                            else -> videoActionPurple.copy(alpha = 0.2f)
                        }
                        // The icon follows the same key mapping as the background, so
                        // "VIDEO_ACTION" and unknown keys both show Videocam.
                        val headerIcon = when (selectedType.value) {
                            "CALL" -> Icons.Default.PhoneCallback
                            "MEME_VIDEO", "MEME" -> Icons.Default.Movie
                            "STAFF" -> Icons.Default.Badge
                            "FAMILY" -> Icons.Default.Shield
                            else -> Icons.Default.Videocam
                        }
                        // The tint is the full-opacity form of the color that headerBg uses at 0.2
                        // alpha, so the icon stands out against its own tinted circle.
                        val headerTint = when (selectedType.value) {
                            "CALL" -> blueLight
                            "MEME_VIDEO", "MEME" -> Color(0xFFFF6D00)
                            "STAFF" -> greenLight
                            "FAMILY" -> pinkLight
                            else -> videoActionPurple
                        }
                        // The 42dp circle is clipped before the background is applied, so the
                        // translucent color fills only the circle.
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(headerBg),
                            contentAlignment = Alignment.Center
                        ) {
                            TronIcon(headerIcon, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.lg), tint = headerTint)
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            // The title and the subtitle below use the same five-way key mapping
                            // as the header colors, so "VIDEO_ACTION" shows the else title "📹
                            // Video Call Alarms".
                            val headerTitle = when (selectedType.value) {
                                "CALL" -> "⏰ Smart Call Alarms"
                                "MEME_VIDEO", "MEME" -> "🎬 Reels Alarm"
                                "STAFF" -> "💼 Staff Assigned Alarms"
                                "FAMILY" -> "🛡️ Family Alarms AI"
                                else -> "📹 Video Call Alarms"
                            }
                            // The subtitle is free text with no line limit. Long subtitles wrap
                            // inside the weighted title group and do not crowd the close button.
                            val headerSubtitle = when (selectedType.value) {
                                "CALL" -> "Scheduled phone call wake-ups & simulated contact check-ins"
                                "MEME_VIDEO", "MEME" -> "Wake up to your favorite Instagram Reels, YouTube Shorts & funny clips"
                                "STAFF" -> "Assign schedule alarms & task deadlines to paired organization staff"
                                "FAMILY" -> "Remote wake-up alarms for connected family & circle members"
                                else -> "Live camera posture & motion verification (Workout, Prayer)"
                            }
                            Text(
                                text = headerTitle,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = fluid(17.sp)
                            )
                            Text(
                                text = headerSubtitle,
                                fontSize = fluid(11.5.sp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // The close button only calls onClose. Dismissing the overlay and resetting
                    // any of the MutableState parameters is left to the caller.
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        // The close icon's contentDescription is the platform's
                        // android.R.string.cancel, so screen readers announce that string here.
                        Icon(Icons.Default.Close, contentDescription = stringResource(android.R.string.cancel), modifier = Modifier.size(18.dp))
                    }
                }

                // When hideChips is true, the whole chip strip and its spacer are left out. The
                // create button and the list still render for whatever selectedType already holds.
                if (!hideChips) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // horizontalScroll lets the chips overflow sideways instead of wrapping or
                    // squeezing. rememberScrollState keeps the scroll offset across recompositions
                    // as long as the strip stays composed; hiding the strip with hideChips
                    // discards it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AppShape.thumbnail)
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                            .horizontalScroll(rememberScrollState())
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                            // showCallChip alone gates three chips: Voice Calls, Video Alarms and
                            // Reels. Family and Staff each have their own flag below. If all three
                            // flags are false, the strip shows as an empty padded bar.
                            if (showCallChip) {
                                // Every chip makes the same two writes: it sets pickerOpen to true
                                // and sets selectedType to its key. Unlike the other chips, this
                                // one's highlight reads the callSelected parameter rather than
                                // comparing selectedType with "CALL", so its highlight follows
                                // whatever the caller passes in.
                                Surface(
                                    modifier = Modifier.clickable { pickerOpen.value = true; selectedType.value = "CALL" },
                                    shape = AppShape.chip,
                                    color = if (callSelected) blueLight else Color.Transparent
                                ) {
                                    Text(
                                        text = "⏰ Voice Calls",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                        fontSize = fluid(12.sp),
                                        fontWeight = FontWeight.Bold,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        color = if (callSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // The Video Alarms chip writes "VIDEO_ACTION". That key has no
                                // branch of its own in the header or create-button mappings and is
                                // handled there by the else branches.
                                Surface(
                                    modifier = Modifier.clickable { pickerOpen.value = true; selectedType.value = "VIDEO_ACTION" },
                                    shape = AppShape.chip,
                                    color = if (selectedType.value == "VIDEO_ACTION") videoActionPurple else Color.Transparent
                                ) {
                                    Text(
                                        text = "📹 Video Alarms",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                        fontSize = fluid(12.sp),
                                        fontWeight = FontWeight.Bold,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        color = if (selectedType.value == "VIDEO_ACTION") Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // This chip writes "MEME_VIDEO" and is highlighted only for that
                                // exact value. The header and create button treat "MEME" the same
                                // as "MEME_VIDEO", but this chip does not highlight for "MEME".
                                Surface(
                                    modifier = Modifier.clickable { pickerOpen.value = true; selectedType.value = "MEME_VIDEO" },
                                    shape = AppShape.chip,
                                    color = if (selectedType.value == "MEME_VIDEO") Color(0xFFFF6D00) else Color.Transparent
                                ) {
                                    Text(
                                        text = "🎬 Reels Alarm",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                        fontSize = fluid(12.sp),
                                        fontWeight = FontWeight.Bold,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        color = if (selectedType.value == "MEME_VIDEO") Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                            // The Family chip writes "FAMILY". It is highlighted with pinkLight,
                            // the same color the header uses for that key.
                            if (showFamilyChip) {
                                Surface(
                                    modifier = Modifier.clickable { pickerOpen.value = true; selectedType.value = "FAMILY" },
                                    shape = AppShape.chip,
                                    color = if (selectedType.value == "FAMILY") pinkLight else Color.Transparent
                                ) {
                                    Text(
                                        text = "🛡️ Family Alarms",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                        fontSize = fluid(12.sp),
                                        fontWeight = FontWeight.Bold,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        color = if (selectedType.value == "FAMILY") Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                            // The Staff chip writes "STAFF". This is the selector key only; the
                            // create button turns it into alarmType "STAFF_ASSIGNED" on the draft.
                            if (showStaffChip) {
                                Surface(
                                    modifier = Modifier.clickable { pickerOpen.value = true; selectedType.value = "STAFF" },
                                    shape = AppShape.chip,
                                    color = if (selectedType.value == "STAFF") greenLight else Color.Transparent
                                ) {
                                    Text(
                                        text = "💼 Staff Alarms",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                        fontSize = fluid(12.sp),
                                        fontWeight = FontWeight.Bold,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        color = if (selectedType.value == "STAFF") Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Create Button
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Clicking sets formOpen to false first, then builds an unsaved
                    // CallAlarmEntity draft and puts it in editing. Nothing is written to the
                    // database here. The selector key maps to the draft's alarmType as follows:
                    // VIDEO_ACTION stays VIDEO_ACTION, MEME_VIDEO stays MEME_VIDEO, STAFF becomes
                    // STAFF_ASSIGNED, FAMILY becomes FAMILY_REMOTE, and "CALL", "MEME" or any
                    // other key becomes CALL. Fields not named in a draft take the entity's
                    // defaults.
                    Button(
                        onClick = {
                            formOpen.value = false
                            val draft = when (selectedType.value) {
                                "VIDEO_ACTION" -> CallAlarmEntity(
                                    label = "Morning Prayer Action Alarm",
                                    alarmType = "VIDEO_ACTION",
                                    videoActionType = "PRAYING",
                                    videoActionDurationMinutes = 15,
                                    hour = 6,
                                    minute = 30,
                                    repeatMode = "DAILY"
                                )
                                "MEME_VIDEO" -> CallAlarmEntity(
                                    label = "Wake Up Bro 😂",
                                    alarmType = "MEME_VIDEO",
                                    hour = 7,
                                    minute = 30,
                                    repeatMode = "DAILY"
                                )
                                "STAFF" -> CallAlarmEntity(
                                    label = "Daily Sales Standup Reminder",
                                    alarmType = "STAFF_ASSIGNED",
                                    targetType = "STAFF_MEMBER",
                                    hour = 9,
                                    minute = 30,
                                    repeatMode = "WEEKDAYS"
                                )
                                "FAMILY" -> {
                                    // The first loaded family member becomes the default target.
                                    // For a member with groupCode "G1" and id 5, targetId is
                                    // "G1_5". With an empty list, the label falls back to "Family
                                    // Morning Wake-up" and targetId, targetName and targetNumber
                                    // are all "".
                                    val fm = familyMembersState.value.firstOrNull()
                                    CallAlarmEntity(
                                        label = if (fm != null) "${fm.memberName}'s Morning Wake-up" else "Family Morning Wake-up",
                                        alarmType = "FAMILY_REMOTE",
                                        targetType = "FAMILY_MEMBER",
                                        targetId = fm?.let { "${it.groupCode}_${it.id}" } ?: "",
                                        targetName = fm?.memberName ?: "",
                                        targetNumber = fm?.memberPhone ?: "",
                                        hour = 6,
                                        minute = 30,
                                        repeatMode = "DAILY"
                                    )
                                }
                                else -> CallAlarmEntity(
                                    label = "Call Reminder",
                                    targetNumber = "",
                                    targetName = "",
                                    hour = 7,
                                    minute = 0,
                                    repeatMode = "DAILY",
                                    ringScheduleDays = 8,
                                    alarmType = "CALL"
                                )
                            }
                            editing.value = draft
                        },
                        modifier = Modifier.fillMaxWidth().height(AppTokens.Button.height),
                        shape = AppShape.thumbnail,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = when (selectedType.value) {
                                "CALL" -> blueLight
                                "MEME_VIDEO", "MEME" -> Color(0xFFFF6D00)
                                "STAFF" -> greenLight
                                "FAMILY" -> pinkLight
                                else -> videoActionPurple
                            }
                        ),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)
                    ) {
                        // The Add icon and the label below share the button's container color,
                        // which comes from the same key mapping as the header.
                        TronIcon(Icons.Default.Add, contentDescription = "Add", modifier = Modifier.size(AppTokens.Icon.sm))
                        Spacer(modifier = Modifier.width(8.dp))
                        // maxLines = 1 keeps the label on a single line, so the button's height
                        // stays at AppTokens.Button.height even for the longest text, "Assign
                        // Alarm to Staff Member".
                        Text(
                            text = when (selectedType.value) {
                                "CALL" -> "Create Smart Call Alarm"
                                "MEME_VIDEO", "MEME" -> "Create Reels Alarm"
                                "STAFF" -> "Assign Alarm to Staff Member"
                                "FAMILY" -> "Set Family Alarms AI"
                                else -> "Create Video Alarm"
                            },
                            fontSize = fluid(12.sp),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // List of alarms
                if (alarms.isEmpty()) {
                    // With no alarms, this Box takes the weight(1f) slot the list would have used,
                    // so the empty message sits centered in the remaining sheet height.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // This icon mapping has only three branches. "STAFF" and "FAMILY" fall
                            // to Videocam here, and the reels key shows PlayArrow rather than the
                            // Movie icon used in the header.
                            TronIcon(
                                when (selectedType.value) {
                                    "CALL" -> Icons.Default.PhoneCallback
                                    "MEME_VIDEO", "MEME" -> Icons.Default.PlayArrow
                                    else -> Icons.Default.Videocam
                                },
                                contentDescription = null,
                                modifier = Modifier.size(AppTokens.Icon.xxl),
                                tint = MaterialTheme.colorScheme.outline
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // The empty-state title uses the full five-way mapping. It depends on
                            // selectedType, not on the alarms list, so it names whichever type is
                            // currently selected.
                            Text(
                                text = when (selectedType.value) {
                                    "CALL" -> "No Call Alarms Scheduled"
                                    "MEME_VIDEO", "MEME" -> "No Reels Alarms Found"
                                    "STAFF" -> "No Staff Alarms Scheduled"
                                    "FAMILY" -> "No Family Alarms AI Scheduled"
                                    else -> "No Video Alarms Scheduled"
                                },
                                fontWeight = FontWeight.Bold,
                                fontSize = AppTokens.Type.bodyLg
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // Each hint quotes the create button's label word for word. If a
                            // button text in the create button changes, the matching hint here
                            // must change with it.
                            Text(
                                text = when (selectedType.value) {
                                    "CALL" -> "Tap 'Create Smart Call Alarm' to schedule an automatic wake-up check."
                                    "MEME_VIDEO", "MEME" -> "Tap 'Create Reels Alarm' to wake up to your favorite video reels."
                                    "STAFF" -> "Tap 'Assign Alarm to Staff Member' to delegate a scheduled wake-up or task."
                                    "FAMILY" -> "Tap 'Set Family Alarms AI' to schedule an alarm for any family member."
                                    else -> "Tap 'Create Video Alarm' to setup camera prayer or exercise verification."
                                },
                                color = MaterialTheme.colorScheme.outline,
                                fontSize = AppTokens.Type.labelMd,
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center
                            )
                        }
                    }
                } else {
                    // listState belongs to the caller, so the scroll position lives outside this
                    // composable and the caller can read it or scroll it.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keying by id lets each card's remembered state, such as the scroll
                        // offset of its option strips, follow the same alarm when the list
                        // reorders. Compose's LazyColumn requires keys to be unique, so two alarms
                        // with the same id cannot be shown together.
                        items(alarms, key = { it.id }) { item ->
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = AppShape.itemSurface,
                                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                                border = androidx.compose.foundation.BorderStroke(
                                    width = AppTokens.Stroke.hairline,
                                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
                                )
                            ) {
                                // Each card is a top row (icon, text, switch, edit and delete)
                                // followed by one section chosen by alarmType.
                                Column(modifier = Modifier.padding(10.dp)) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // An alarm counts as ringing if it has ever triggered and
                                        // the last trigger was less than 300,000 ms (five minutes)
                                        // ago. For example, a trigger 120,000 ms ago gives true,
                                        // while one exactly 300,000 ms ago gives false. The check
                                        // runs when the card composes, so it changes only on
                                        // recomposition.
                                        val isRinging = item.lastTriggeredAt > 0 && (System.currentTimeMillis() - item.lastTriggeredAt < 300_000L)
                                        // The card maps alarmType, not selectedType, to an icon.
                                        // Both "MEME" and "MEME_VIDEO" map to Movie. In else,
                                        // "AI_STATUS" gets Insights and everything else, "CALL"
                                        // included, gets PhoneCallback.
                                        val itemIcon = when (item.alarmType) {
                                            "VIDEO_ACTION" -> Icons.Default.Videocam
                                            "MEME", "MEME_VIDEO" -> Icons.Default.Movie
                                            "FAMILY_REMOTE" -> Icons.Default.Shield
                                            "STAFF_ASSIGNED" -> Icons.Default.Badge
                                            else -> if (item.alarmType == "AI_STATUS") Icons.Default.Insights else Icons.Default.PhoneCallback
                                        }

                                        // The tint follows the same branches as the icon. It also
                                        // colors the time line below, so each alarm's time shows
                                        // in its type color.
                                        val iconTint = when (item.alarmType) {
                                            "VIDEO_ACTION" -> videoActionPurple
                                            "MEME", "MEME_VIDEO" -> Color(0xFFFF6D00)
                                            "FAMILY_REMOTE" -> pinkLight
                                            "STAFF_ASSIGNED" -> greenLight
                                            else -> if (item.alarmType == "AI_STATUS") successGreen else blueLight
                                        }

                                        // While the alarm is ringing, errorRed replaces the type
                                        // color in both the circle background and the icon tint.
                                        Box(
                                            modifier = Modifier
                                                .size(34.dp)
                                                .clip(CircleShape)
                                                .background(if (isRinging) errorRed.copy(alpha = 0.15f) else iconTint.copy(alpha = 0.15f)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            TronIcon(
                                                itemIcon,
                                                contentDescription = null,
                                                modifier = Modifier.size(AppTokens.Icon.md),
                                                tint = if (isRinging) errorRed else iconTint
                                            )
                                        }

                                        Spacer(modifier = Modifier.width(8.dp))

                                        // weight(1f) gives the text column all the width between
                                        // the icon and the trailing switch and buttons, so long
                                        // labels wrap instead of pushing those controls off the
                                        // card.
                                        Column(modifier = Modifier.weight(1f)) {
                                            // Calendar.getInstance starts from the current date
                                            // and time, and only the hour and minute are replaced.
                                            // Because the pattern is "hh:mm a", only the time
                                            // appears, in 12-hour form with an AM/PM marker in the
                                            // default locale. For example, hour 18 and minute 5
                                            // display as "06:05 PM".
                                            val sdf = java.text.SimpleDateFormat("hh:mm a", java.util.Locale.getDefault())
                                            val cal = java.util.Calendar.getInstance().apply {
                                                set(java.util.Calendar.HOUR_OF_DAY, item.hour)
                                                set(java.util.Calendar.MINUTE, item.minute)
                                            }
                                            Text(text = item.label, fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.bodyMd)
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // repeatMode is shown as its raw stored string, so a
                                                // CALL draft reads as "07:00 AM - DAILY".
                                                Text(text = "${sdf.format(cal.time)} - ${item.repeatMode}", color = iconTint, fontSize = AppTokens.Type.labelSm)
                                                // The "· N days only" suffix appears only when
                                                // ringScheduleDays is above zero. The CALL draft
                                                // sets 8, so a freshly created call alarm shows "8
                                                // days only", while drafts of other types keep the
                                                // entity default.
                                                if (item.ringScheduleDays > 0) {
                                                    Spacer(Modifier.width(AppTokens.Space.xxs))
                                                    Text("·", color = MaterialTheme.colorScheme.outline, fontSize = AppTokens.Type.labelSm)
                                                    Spacer(Modifier.width(AppTokens.Space.xxs))
                                                    Text("${item.ringScheduleDays} days only", color = MaterialTheme.colorScheme.outline, fontSize = AppTokens.Type.labelSm)
                                                }
                                            }
                                            // The detail line interpolates the stored fields
                                            // directly. The VIDEO_ACTION draft reads "Action:
                                            // PRAYING (15m)". A CALL alarm with an empty name and
                                            // number reads "Call:  ()", and AI_STATUS shows its
                                            // aiSource after the brain emoji.
                                            Text(
                                                text = when (item.alarmType) {
                                                    "VIDEO_ACTION" -> "Action: ${item.videoActionType} (${item.videoActionDurationMinutes}m)"
                                                    "MEME", "MEME_VIDEO" -> "Video Wake"
                                                    "FAMILY_REMOTE" -> "Family: ${item.targetName}"
                                                    "STAFF_ASSIGNED" -> "Staff: ${item.targetName}"
                                                    else -> if (item.alarmType == "AI_STATUS") "🧠 ${item.aiSource}" else "Call: ${item.targetName} (${item.targetNumber})"
                                                },
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                fontSize = AppTokens.Type.labelSm
                                            )

                                            // The snooze line appears only after at least one
                                            // snooze and reports the stored totals as they are.
                                            // For example, snoozeCount 3 with
                                            // totalSnoozeDelayMinutes 15 reads "Snoozed 3 times
                                            // (15m delay)".
                                            if (item.snoozeCount > 0) {
                                                Spacer(modifier = Modifier.height(2.dp))
                                                Text(
                                                    text = "Snoozed ${item.snoozeCount} times (${item.totalSnoozeDelayMinutes}m delay)",
                                                    color = Color(0xFFFF6D00),
                                                    fontWeight = FontWeight.Bold,
                                                    fontSize = AppTokens.Type.micro
                                                )
                                            }
                                        }

                                        // The switch does not flip isActive itself. The new
                                        // checked value is ignored, and the whole item is stored
                                        // in pendingToggle for the caller to act on. The switch
                                        // keeps showing item.isActive until the alarms passed in
                                        // change.
                                        Switch(
                                            checked = item.isActive,
                                            onCheckedChange = { pendingToggle.value = item },
                                            modifier = Modifier.padding(horizontal = 4.dp)
                                        )

                                        // Editing reuses the same editing state that the create
                                        // button fills with a new draft. The caller sees either
                                        // this stored alarm or an unsaved draft there.
                                        IconButton(onClick = { editing.value = item }, modifier = Modifier.size(44.dp)) {
                                            TronIcon(Icons.Default.Edit, contentDescription = stringResource(R.string.action_edit), modifier = Modifier.size(18.dp), tint = blueLight)
                                        }
                                        // Delete only records the item in pendingDelete; removing
                                        // it is left to the caller. Its contentDescription reuses
                                        // android.R.string.cancel, like the close button.
                                        IconButton(onClick = { pendingDelete.value = item }, modifier = Modifier.size(44.dp)) {
                                            TronIcon(Icons.Default.Delete, contentDescription = stringResource(android.R.string.cancel), modifier = Modifier.size(18.dp), tint = errorRed)
                                        }
                                    }

                                    Spacer(modifier = Modifier.height(8.dp))

                                    // Type-specific configurations / controls
                                    when (item.alarmType) {
                                        "VIDEO_ACTION" -> {
                                            // Each pair is a stored key and a display label. Four
                                            // keys are constants from VideoActionAlarmReceiver and
                                            // the fifth is the literal "MEME_STICKER". A chip is
                                            // highlighted only when item.videoActionType equals
                                            // its key exactly.
                                            val actionOptions = listOf(
                                                com.example.muhasibi.alarms.VideoActionAlarmReceiver.ACTION_PRAYING to "🤲 Prayer",
                                                com.example.muhasibi.alarms.VideoActionAlarmReceiver.ACTION_EXERCISING to "🏋️ Workout",
                                                com.example.muhasibi.alarms.VideoActionAlarmReceiver.ACTION_STUDYING to "📖 Quran/Read",
                                                com.example.muhasibi.alarms.VideoActionAlarmReceiver.ACTION_MEDITATING to "🧘 Mindful",
                                                "MEME_STICKER" to "🤪 Party Mood"
                                            )
                                            // This strip scrolls sideways like the chip strip at
                                            // the top. Its rememberScrollState is held per card
                                            // because of the id keys on items.
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clip(AppShape.thumbnail)
                                                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                                                    .horizontalScroll(rememberScrollState())
                                                    .padding(4.dp),
                                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                                verticalAlignment = Alignment.Top
                                            ) {
                                                actionOptions.forEach { (typeKey, typeName) ->
                                                    Surface(
                                                        modifier = Modifier.clickable {
                                                            // Each action chip writes a copy with the new
                                                            // videoActionType through callAlarmDao().update,
                                                            // then passes an equal copy to
                                                            // VideoActionAlarmCoordinator.register. item is
                                                            // immutable, so the highlight moves only once the
                                                            // alarms list passed in reflects the update.
                                                            database.callAlarmDao().update(item.copy(videoActionType = typeKey))
                                                            com.example.muhasibi.alarms.VideoActionAlarmCoordinator.register(context, item.copy(videoActionType = typeKey))
                                                        },
                                                        shape = AppShape.chip,
                                                        color = if (item.videoActionType == typeKey) videoActionPurple else Color.Transparent
                                                    ) {
                                                        Text(
                                                            text = typeName,
                                                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                                                            fontSize = fluid(10.5.sp),
                                                            fontWeight = FontWeight.Bold,
                                                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                                            color = if (item.videoActionType == typeKey) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                                        )
                                                    }
                                                }
                                            }

                                            Spacer(modifier = Modifier.height(8.dp))

                                            Row(
                                                modifier = Modifier.fillMaxWidth(),
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.SpaceBetween
                                            ) {
                                                Text("Camera Duration:", fontSize = AppTokens.Type.labelMd, color = MaterialTheme.colorScheme.onSurface)
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    // Only 1, 2, 15 and 45 minutes are offered. A stored
                                                    // duration outside this list, such as 30, leaves no
                                                    // chip highlighted. The VIDEO_ACTION draft's 15
                                                    // matches the third chip.
                                                    listOf(1, 2, 15, 45).forEach { mins ->
                                                        Surface(
                                                            modifier = Modifier.padding(horizontal = 2.dp).clickable {
                                                                // This follows the same order as the action chips:
                                                                // update the database first, then register with the
                                                                // coordinator, each with a copy carrying only the
                                                                // new duration.
                                                                database.callAlarmDao().update(item.copy(videoActionDurationMinutes = mins))
                                                                com.example.muhasibi.alarms.VideoActionAlarmCoordinator.register(context, item.copy(videoActionDurationMinutes = mins))
                                                            },
                                                            shape = CircleShape,
                                                            color = if (item.videoActionDurationMinutes == mins) videoActionPurple else MaterialTheme.colorScheme.surface.copy(alpha = 0.4f)
                                                        ) {
                                                            Text(
                                                                text = "${mins}m",
                                                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                                                fontSize = AppTokens.Type.micro,
                                                                fontWeight = FontWeight.Bold,
                                                                color = if (item.videoActionDurationMinutes == mins) Color.White else MaterialTheme.colorScheme.onSurface
                                                            )
                                                        }
                                                    }
                                                }
                                            }

                                            Spacer(modifier = Modifier.height(8.dp))

                                            // The test button starts VideoAlarmActivity
                                            // immediately, without scheduling anything. The extra
                                            // keys given here are the names that activity must
                                            // read.
                                            Surface(
                                                modifier = Modifier.fillMaxWidth().clickable {
                                                    val videoIntent = android.content.Intent(context, com.example.ui.screens.VideoAlarmActivity::class.java).apply {
                                                        // FLAG_ACTIVITY_NEW_TASK is needed because the
                                                        // context passed in need not be an Activity, and
                                                        // Android requires this flag to start an activity
                                                        // from a context that is not one.
                                                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                                        putExtra("ACTION_NAME", item.videoActionType)
                                                        // DURATION_MINUTES is always 1 for this test launch,
                                                        // whatever item.videoActionDurationMinutes holds,
                                                        // while the action name, label and id come from the
                                                        // alarm.
                                                        putExtra("DURATION_MINUTES", 1)
                                                        putExtra("DISPLAY_LABEL", item.label)
                                                        putExtra("VIDEO_ALARM_ID", item.id)
                                                    }
                                                    context.startActivity(videoIntent)
                                                },
                                                shape = AppShape.thumbnail,
                                                color = videoActionPurple
                                            ) {
                                                Row(
                                                    modifier = Modifier.padding(8.dp),
                                                    horizontalArrangement = Arrangement.Center,
                                                    verticalAlignment = Alignment.CenterVertically
                                                ) {
                                                    TronIcon(Icons.Default.PlayArrow, contentDescription = "Simulate", modifier = Modifier.size(AppTokens.Icon.sm), tint = Color.White)
                                                    Spacer(modifier = Modifier.width(6.dp))
                                                    Text("\uD83D\uDE80 Verify Action Now (Test Camera CV)", fontWeight = FontWeight.Bold, color = Color.White, fontSize = AppTokens.Type.labelSm)
                                                }
                                            }
                                        }
                                        "AI_STATUS" -> {
                                            // The keys are CallAlarmEntity's SMART_* constants and
                                            // are compared with item.smartAlarmStatus to pick the
                                            // highlighted chip.
                                            val statusOptions = listOf(
                                                com.example.data.model.CallAlarmEntity.SMART_ACTIVE to "🟢 Active",
                                                com.example.data.model.CallAlarmEntity.SMART_DND to "🗑️ Hidden (DND)",
                                                com.example.data.model.CallAlarmEntity.SMART_FORWARD to "✈️ Forward",
                                                com.example.data.model.CallAlarmEntity.SMART_GPS_PAUSED to "📍 GPS Paused"
                                            )
                                            Column {
                                                Text(
                                                    "AI Dynamic Routing Options:",
                                                    fontSize = fluid(11.5.sp),
                                                    fontWeight = FontWeight.Bold,
                                                    color = MaterialTheme.colorScheme.onSurface
                                                )
                                                // FlowRow wraps the four status chips onto more
                                                // lines when the card is narrow. It is the reason
                                                // this function needs the ExperimentalLayoutApi
                                                // opt-in.
                                                FlowRow(
                                                    modifier = Modifier.padding(top = 6.dp),
                                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                                ) {
                                                    statusOptions.forEach { (codeKey, stateName) ->
                                                        Surface(
                                                            modifier = Modifier.clickable {
                                                                // A status click updates the database only. It does
                                                                // not call the coordinator, unlike the VIDEO_ACTION
                                                                // controls. It also replaces the alarm's label with
                                                                // a fixed prefix plus the chosen stateName, so the
                                                                // card title changes to match the last status
                                                                // picked.
                                                                database.callAlarmDao().update(
                                                                    item.copy(
                                                                        smartAlarmStatus = codeKey,
                                                                        label = "\uD83E\uDDE0 AI Permission Agreement: $stateName"
                                                                    )
                                                                )
                                                            },
                                                            shape = AppShape.full,
                                                            color = if (item.smartAlarmStatus == codeKey) selectedBg else Color.Transparent
                                                        ) {
                                                            Text(
                                                                text = stateName,
                                                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                                                fontSize = fluid(10.5.sp),
                                                                fontWeight = FontWeight.Bold,
                                                                color = if (item.smartAlarmStatus == codeKey) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        "MEME", "MEME_VIDEO" -> {
                                            // Tapping the reels card starts MemeAlarmActivity
                                            // immediately, with the alarm id and its stored hour
                                            // and minute. FLAG_ACTIVITY_NEW_TASK is set for the
                                            // same reason as in the video test launch.
                                            Surface(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clickable {
                                                        context.startActivity(
                                                            android.content.Intent(context, com.example.ui.screens.MemeAlarmActivity::class.java).apply {
                                                                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                                                putExtra("ALARM_ID", item.id)
                                                                // UNIFIED_MODE is true only when repeatMode is
                                                                // "DAILY", "WEEKDAYS" or "WEEKENDS". The MEME_VIDEO
                                                                // draft uses "DAILY", so it gets true, and any other
                                                                // repeat string gets false.
                                                                putExtra("UNIFIED_MODE", item.repeatMode in listOf("DAILY", "WEEKDAYS", "WEEKENDS"))
                                                                putExtra("HOUR", item.hour)
                                                                putExtra("MINUTE", item.minute)
                                                            }
                                                        )
                                                    },
                                                shape = AppShape.itemSurface,
                                                color = Color(0xFFFF6D00).copy(alpha = 0.15f),
                                                border = androidx.compose.foundation.BorderStroke(
                                                    width = AppTokens.Stroke.hairline,
                                                    color = Color(0xFFFF6D00).copy(alpha = 0.45f)
                                                )
                                            ) {
                                                Row(
                                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                                    verticalAlignment = Alignment.CenterVertically
                                                ) {
                                                    Box(
                                                        modifier = Modifier
                                                            .clip(CircleShape)
                                                            .background(Color(0xFFFF6D00).copy(alpha = 0.25f))
                                                            .padding(6.dp)
                                                    ) {
                                                        TronIcon(Icons.Default.PlayArrow, contentDescription = "Play", tint = Color(0xFFFF6D00), modifier = Modifier.size(AppTokens.Icon.sm))
                                                    }
                                                    Spacer(modifier = Modifier.width(10.dp))
                                                    Column(modifier = Modifier.weight(1f)) {
                                                        Text("🎬 Wake up with a random clip", fontWeight = FontWeight.Bold, color = Color(0xFFFF6D00), fontSize = AppTokens.Type.labelMd)
                                                        // MemeAlarmScheduler.getRandomRoastMessage is called
                                                        // while composing, so the line shows whatever it
                                                        // returns on each recomposition. maxLines = 1 keeps
                                                        // the card height fixed.
                                                        Text("💬 ${MemeAlarmScheduler.getRandomRoastMessage()}", fontSize = AppTokens.Type.labelXs, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                                                    }
                                                    TronIcon(Icons.Default.PlayArrow, contentDescription = "Verify", modifier = Modifier.size(AppTokens.Icon.md), tint = Color(0xFFFF6D00))
                                                }
                                            }
                                        }
                                        "FAMILY_REMOTE" -> {
                                            // smartAcknowledged maps 0, -1, 1 and 2 to fixed
                                            // status texts. Any other value shows "PROCESSING...".
                                            val stateStatus = when (item.smartAcknowledged) {
                                                0 -> "SYSTEM VALIDATION ACTIVE"
                                                -1 -> "AWAITING RING HANDSHAKE..."
                                                1 -> "RESOLVED SUCCESS"
                                                2 -> "ALERT COMPENSATION MISSED"
                                                else -> "PROCESSING..."
                                            }
                                            // The chip color distinguishes only 1, which uses
                                            // Color(0xFF4CAF50), and 2, which uses errorRed. Both
                                            // 0 and -1, along with unknown values, stay pinkLight.
                                            val chipColor = when (item.smartAcknowledged) {
                                                1 -> Color(0xFF4CAF50)
                                                2 -> errorRed
                                                else -> pinkLight
                                            }
                                            // The pill uses its color at 0.12 alpha for the fill
                                            // and 0.45 alpha for the hairline border, so the
                                            // border stays visible against the fill. The staff
                                            // pill repeats this pattern.
                                            Surface(
                                                shape = AppShape.pill,
                                                color = chipColor.copy(alpha = 0.12f),
                                                border = androidx.compose.foundation.BorderStroke(
                                                    width = AppTokens.Stroke.hairline,
                                                    color = chipColor.copy(alpha = 0.45f)
                                                )
                                            ) {
                                                Row(
                                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                                    verticalAlignment = Alignment.CenterVertically
                                                ) {
                                                    TronIcon(Icons.Default.Shield, contentDescription = null, modifier = Modifier.size(10.dp), tint = chipColor)
                                                    Spacer(modifier = Modifier.width(4.dp))
                                                    Text(text = stateStatus, fontSize = AppTokens.Type.micro, fontWeight = FontWeight.ExtraBold, color = chipColor)
                                                }
                                            }
                                        }
                                        "STAFF_ASSIGNED" -> {
                                            // staffPriority 1 and 2 have their own labels. Every
                                            // other value, including 0 and negatives, shows
                                            // "NORMAL ALARM".
                                            val priorityLabel = when (item.staffPriority) {
                                                1 -> "HIGH PRIORITY"
                                                2 -> "URGENT CHECK"
                                                else -> "NORMAL ALARM"
                                            }
                                            // The color follows the same three cases as the label:
                                            // Color(0xFFFB8C00) for 1, errorRed for 2, and
                                            // Color(0xFF4CAF50) otherwise.
                                            val pColor = when (item.staffPriority) {
                                                1 -> Color(0xFFFB8C00)
                                                2 -> errorRed
                                                else -> Color(0xFF4CAF50)
                                            }
                                            Surface(
                                                shape = AppShape.pill,
                                                color = pColor.copy(alpha = 0.12f),
                                                border = androidx.compose.foundation.BorderStroke(
                                                    width = AppTokens.Stroke.hairline,
                                                    color = pColor.copy(alpha = 0.45f)
                                                )
                                            ) {
                                                Row(
                                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                                    verticalAlignment = Alignment.CenterVertically
                                                ) {
                                                    TronIcon(Icons.Default.Badge, contentDescription = null, modifier = Modifier.size(10.dp), tint = pColor)
                                                    Spacer(modifier = Modifier.width(4.dp))
                                                    Text(text = priorityLabel, fontSize = AppTokens.Type.micro, fontWeight = FontWeight.ExtraBold, color = pColor)
                                                }
                                            }
                                        }
                                        else -> {
                                            // This else branch covers "CALL" and any alarmType not
                                            // matched above. It shows the row only when
                                            // personalizedDelayMinutes is above zero, so zero or
                                            // negative delays show nothing.
                                            val prophetValue = item.personalizedDelayMinutes
                                            if (prophetValue > 0) {
                                                Row(
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    modifier = Modifier
                                                        .padding(vertical = 4.dp)
                                                        .clip(AppShape.thumbnail)
                                                        .background(Color(0xFF9C27B0).copy(alpha = 0.15f))
                                                        .padding(horizontal = 8.dp, vertical = 4.dp)
                                                ) {
                                                    Text("🤖", fontSize = AppTokens.Type.bodyMd)
                                                    Spacer(Modifier.width(4.dp))
                                                    // The probability is multiplied by 100 and then
                                                    // truncated by toInt, not rounded. For example, a
                                                    // delay of 12 with a probability of 0.876 displays
                                                    // as "Prophet: Delay 12m (87% wake ≤1h)".
                                                    Text(
                                                        text = "Prophet: Delay ${prophetValue}m (${(item.probabilityWakeWithinHour * 100).toInt()}% wake ≤1h)",
                                                        fontSize = AppTokens.Type.labelXs,
                                                        color = Color(0xFFCE93D8),
                                                        fontWeight = FontWeight.SemiBold
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
