/*
 * Draws the body of one alarm card: a header row with a category icon, the alarm time, a type
 * badge, the title and a subtitle, plus an enable switch, and under it a row of Test, Edit and
 * Delete actions. WhoCallerCalendarCardContent gets every input through its constructor and is
 * itself a composable ColumnScope lambda, so a caller can pass an instance wherever column content
 * is expected. The five category flags pick the icon, the label and the subtitle, and tronMode
 * picks one of two visual styles for the same data. Toggling and deleting run in the supplied
 * coroutine scope: they write through db.alarmDao() first and then bring AlarmScheduler in line.
 * Editing only writes two MutableState holders that belong to the caller.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.components.TronChamferSurface
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonActionPill
import com.example.ui.components.TronNeonText
import com.example.ui.components.formatAlarmTime
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.fluid
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronHotWhite
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class WhoCallerCalendarCardContent(
    val tronMode: Boolean,
    val accentColor: Color,
    val alarm: CallAlarmEntity,
    val scope: CoroutineScope,
    val db: WhoCallerDatabase,
    val context: Context,
    val isFamily: Boolean,
    val isStaff: Boolean,
    val isFollowUp: Boolean,
    val isMeme: Boolean,
    val isVideo: Boolean,
    val isEditing: MutableState<Boolean>,
    val showAddAlarmDialog: MutableState<CallAlarmEntity>
) : @Composable ColumnScope.() -> Unit {
    /**
     * Compose calls this in place of a content lambda. The columnScope argument is never read,
     * because the layout opens its own Column with padding inside whatever column the caller
     * provides.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
                                                        // 14.dp of inner padding separates the card's
                                                        // content from the card's edge, which the caller
                                                        // draws.
                                                        Column(modifier = Modifier.padding(14.dp)) {
                                                            // The header row is laid out as icon circle, then a
                                                            // text column that takes the free width through
                                                            // weight(1f), then the switch. The weight lets long
                                                            // titles shrink or wrap instead of pushing the
                                                            // switch off the row.
                                                            Row(
                                                                modifier = Modifier.fillMaxWidth(),
                                                                verticalAlignment = Alignment.CenterVertically
                                                            ) {
                                                                // A 42.dp circle filled with the accent color at 18%
                                                                // alpha, so the icon sits on a faint tint of the
                                                                // same color that draws it.
                                                                Box(
                                                                    modifier = Modifier.size(42.dp).clip(CircleShape).background(accentColor.copy(alpha = 0.18f)),
                                                                    contentAlignment = Alignment.Center
                                                                ) {
                                                                    // Icon choice follows the flag order Family, Staff,
                                                                    // Follow-up, Meme, Video and then the plain call.
                                                                    // For example, an alarm with both isStaff and
                                                                    // isVideo true gets the Badge icon, and the label
                                                                    // below also reads as staff. contentDescription is
                                                                    // null, so the icon is treated as decoration next to
                                                                    // the text label.
                                                                    TronIcon(
                                                                        imageVector = when {
                                                                            // The first match wins. Reordering these branches
                                                                            // changes which icon a card with several true flags
                                                                            // shows.
                                                                            isFamily -> Icons.Filled.FamilyRestroom
                                                                            isStaff -> Icons.Filled.Badge
                                                                            isFollowUp -> Icons.Filled.EventAvailable
                                                                            isMeme -> Icons.Filled.PlayArrow
                                                                            // Reached only when Family, Staff, Follow-up and
                                                                            // Meme are all false.
                                                                            isVideo -> Icons.Filled.Videocam
                                                                            else -> Icons.Filled.Phone
                                                                        },
                                                                        contentDescription = null,
                                                                        modifier = Modifier.size(20.dp),
                                                                        tint = accentColor
                                                                    )
                                                                }

                                                                // 12.dp gap between the icon circle and the text
                                                                // column.
                                                                Spacer(Modifier.width(12.dp))
                                                                // weight(1f) gives this column all width left over
                                                                // after the icon box and the switch are measured.
                                                                Column(Modifier.weight(1f)) {
                                                                    // Uses the same flag order as the icon, so label and
                                                                    // icon always name the same category. Keep both
                                                                    // `when` blocks in step when adding a category.
                                                                    val alarmTypeLabel = when {
                                                                        // The escaped character sequence is a literal prefix
                                                                        // on the label, and no code here reads it back.
                                                                        isFamily -> "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67 FAMILY"
                                                                        isStaff -> "\uD83D\uDCBC STAFF"
                                                                        // Follow-up, Meme, Video and the fallback labels
                                                                        // have no prefix, only plain uppercase text.
                                                                        isFollowUp -> "FOLLOW-UP"
                                                                        isMeme -> "MEME REEL"
                                                                        isVideo -> "VIDEO ACTION"
                                                                        else -> "CALL ALARM"
                                                                    }
                                                                    // Builds the second line of text from the fields
                                                                    // that matter to each category. For example, a
                                                                    // family alarm with a blank targetRecipientName and
                                                                    // taskNotes "Homework" gives "Target Child:
                                                                    // Dependent Device • Note: Homework". A call alarm
                                                                    // with a blank contactName and lookbackHours 6 gives
                                                                    // "Target: Personal Check • Lookback: 6h".
                                                                    val alarmSubtitle = when {
                                                                        // ifBlank swaps in a default name when the recipient
                                                                        // is empty or only whitespace. The note part is
                                                                        // added only when taskNotes is neither null nor
                                                                        // blank, so an empty note leaves no dangling
                                                                        // separator.
                                                                        isFamily -> "Target Child: ${alarm.targetRecipientName.ifBlank { "Dependent Device" }}${if (!alarm.taskNotes.isNullOrBlank()) " • Note: ${alarm.taskNotes}" else ""}"
                                                                        // Same pattern as the family line, with a different
                                                                        // default name and the word "Task" before the notes.
                                                                        isStaff -> "Assigned Staff: ${alarm.targetRecipientName.ifBlank { "Team Member" }}${if (!alarm.taskNotes.isNullOrBlank()) " • Task: ${alarm.taskNotes}" else ""}"
                                                                        // contactName and targetPhone go in as they stand. A
                                                                        // blank name shows as "Target:  (" followed by the
                                                                        // number.
                                                                        isFollowUp -> "Target: ${alarm.contactName} (${alarm.targetPhone})"
                                                                        // This only tells whether a reel path is set. The
                                                                        // path itself is never shown, and a null or blank
                                                                        // path falls back to the random-meme text.
                                                                        isMeme -> if (!alarm.referenceVideoPath.isNullOrBlank()) "Attached Reel Source Active" else "Random Fullscreen Meme Alarm"
                                                                        // actionType and targetDurationSec go in directly. A
                                                                        // duration of 30, for example, shows as "30s
                                                                        // verification".
                                                                        isVideo -> "Motion: ${alarm.actionType} • ${alarm.targetDurationSec}s verification"
                                                                        else -> "Target: ${alarm.contactName.ifBlank { "Personal Check" }} • Lookback: ${alarm.lookbackHours}h"
                                                                    }
                                                                    // Both branches show the same time, label, title and
                                                                    // subtitle. The tron branch uses TronType styles at
                                                                    // fixed sp sizes with glow effects. The other branch
                                                                    // uses MaterialTheme colors and sizes passed through
                                                                    // fluid().
                                                                    if (tronMode) {
                                                                        // The time string comes from formatAlarmTime with
                                                                        // the alarm's hour and minute. It is drawn gold with
                                                                        // a brighter gold glow of 8.dp.
                                                                        TronNeonText(
                                                                            text = formatAlarmTime(alarm.hour, alarm.minute),
                                                                            color = TronGold,
                                                                            glowColor = TronGoldBright,
                                                                            style = TronType.displayNumber.copy(fontSize = 15.sp),
                                                                            glowRadius = 8.dp,
                                                                        )
                                                                        // In tron mode the time, badge, title and subtitle
                                                                        // stack vertically with small 2 to 3.dp gaps. The
                                                                        // other mode puts the time and badge on one row.
                                                                        Spacer(Modifier.height(3.dp))
                                                                        // TronChamferSurface is chained through
                                                                        // Modifier.then, so it yields a Modifier that draws
                                                                        // the badge's fill, stroke and glow. The padding
                                                                        // comes after it in the chain, so it insets the text
                                                                        // inside that drawn shape. The accent color is used
                                                                        // at four alphas: 0.15 fill, 0.75 stroke and 0.22
                                                                        // glow.
                                                                        Box(
                                                                            modifier = Modifier
                                                                                .then(
                                                                                    TronChamferSurface(
                                                                                        chamfer = 6.dp,
                                                                                        fill = accentColor.copy(alpha = 0.15f),
                                                                                        stroke = accentColor.copy(alpha = 0.75f),
                                                                                        strokeWidth = 1.dp,
                                                                                        glow = accentColor.copy(alpha = 0.22f),
                                                                                        glowWidth = 2.dp,
                                                                                    )
                                                                                )
                                                                                .padding(horizontal = 6.dp, vertical = 2.dp),
                                                                        ) {
                                                                            // Uses the accent color at full alpha, so the label
                                                                            // reads more strongly than the translucent frame
                                                                            // around it.
                                                                            Text(
                                                                                text = alarmTypeLabel,
                                                                                color = accentColor,
                                                                                style = TronType.hudCaption,
                                                                            )
                                                                        }
                                                                        Spacer(Modifier.height(3.dp))
                                                                        // No maxLines is set, so a long title in tron mode
                                                                        // wraps over as many lines as it needs.
                                                                        TronNeonText(
                                                                            text = alarm.title,
                                                                            color = TronHotWhite,
                                                                            glowColor = TronGoldBright,
                                                                            style = TronType.displayName.copy(fontSize = 13.sp, lineHeight = 17.sp),
                                                                            glowRadius = 8.dp,
                                                                        )
                                                                        Spacer(Modifier.height(2.dp))
                                                                        // Up to three lines before the ellipsis, so family
                                                                        // and staff notes appended to the subtitle can show
                                                                        // in tron mode.
                                                                        Text(
                                                                            text = alarmSubtitle,
                                                                            color = TronTextSecondary,
                                                                            style = TronType.body.copy(fontSize = 11.sp, lineHeight = 15.sp),
                                                                            maxLines = 3,
                                                                            overflow = TextOverflow.Ellipsis,
                                                                        )
                                                                    } else {
                                                                        // The time and the type pill sit side by side and
                                                                        // are centered vertically against each other.
                                                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                                                        // ExtraBold at 15.sp, passed through fluid(), in the
                                                                        // theme's onSurface color.
                                                                        Text(
                                                                            text = formatAlarmTime(alarm.hour, alarm.minute),
                                                                            color = MaterialTheme.colorScheme.onSurface,
                                                                            fontSize = 15.sp.fluid(),
                                                                            fontWeight = FontWeight.ExtraBold,
                                                                        )
                                                                        Spacer(Modifier.width(6.dp))
                                                                        // A pill-shaped Surface tinted with the accent color
                                                                        // at 15% alpha makes the badge background. Its text
                                                                        // uses the full accent color.
                                                                        Surface(
                                                                            shape = AppShape.pill,
                                                                            color = accentColor.copy(alpha = 0.15f)
                                                                        ) {
                                                                            // Small 9.sp uppercase text with 1.sp letter
                                                                            // spacing. The padding sits on the Text inside the
                                                                            // Surface, so the tint covers it.
                                                                            Text(
                                                                                text = alarmTypeLabel,
                                                                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                                                                color = accentColor,
                                                                                fontSize = 9.sp.fluid(),
                                                                                fontWeight = FontWeight.ExtraBold,
                                                                                letterSpacing = 1.sp
                                                                            )
                                                                        }
                                                                    }
                                                                    // Only the non-tron branch reaches this gap and the
                                                                    // two lines below it, because they are inside the
                                                                    // else block.
                                                                    Spacer(Modifier.height(2.dp))
                                                                    // Limited to one line with an ellipsis, unlike the
                                                                    // tron title, which can wrap.
                                                                    Text(
                                                                        text = alarm.title,
                                                                        color = MaterialTheme.colorScheme.onSurface,
                                                                        fontSize = 13.sp.fluid(),
                                                                        fontWeight = FontWeight.Bold,
                                                                        maxLines = 1,
                                                                        overflow = TextOverflow.Ellipsis
                                                                    )
                                                                    // Also one line here, so appended notes are usually
                                                                    // cut off in this mode.
                                                                    Text(
                                                                        text = alarmSubtitle,
                                                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                                        style = MaterialTheme.typography.bodySmall,
                                                                        maxLines = 1,
                                                                        overflow = TextOverflow.Ellipsis,
                                                                    )
                                                                    }
                                                                }

                                                                // checked reads the immutable alarm this card was
                                                                // built with. After a toggle, the switch shows the
                                                                // new position only once the caller supplies an
                                                                // updated entity. The handler launches in the
                                                                // caller's scope, so the work outlives this
                                                                // composition only as long as that scope does.
                                                                Switch(
                                                                    checked = alarm.isEnabled,
                                                                    onCheckedChange = { enabled ->
                                                                        scope.launch {
                                                                            // The database is written first, with a copy that
                                                                            // carries only the new flag. Scheduling comes after,
                                                                            // so it runs only once updateAlarm returns.
                                                                            db.alarmDao().updateAlarm(alarm.copy(isEnabled = enabled))
                                                                            if (enabled) {
                                                                                // Scheduling receives a copy with isEnabled set to
                                                                                // true, not the original alarm, whose flag is still
                                                                                // false at this point.
                                                                                AlarmScheduler.scheduleAlarm(context, alarm.copy(isEnabled = true))
                                                                            } else {
                                                                                // Disabling cancels by id alone and leaves the row
                                                                                // in place, now marked disabled.
                                                                                AlarmScheduler.cancelAlarm(context, alarm.id)
                                                                            }
                                                                        }
                                                                    }
                                                                )
                                                            }

                                                            // Action buttons row
                                                            Spacer(Modifier.height(8.dp))
                                                            // Both branches offer the same three actions with
                                                            // the same handlers. The tron row uses three
                                                            // equal-width neon pills. The other row uses two
                                                            // weighted outlined buttons and a fixed 32.dp delete
                                                            // icon.
                                                            if (tronMode) {
                                                                // spacedBy(8.dp) together with weight(1f) on each
                                                                // pill splits the width into three equal parts.
                                                                Row(
                                                                    modifier = Modifier.fillMaxWidth(),
                                                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                                    verticalAlignment = Alignment.CenterVertically,
                                                                ) {
                                                                    // Test has two paths. Call alarms place a call to
                                                                    // targetPhone. Every other alarm opens
                                                                    // AlarmAlertActivity directly, without waiting for
                                                                    // the schedule. After either path the handler shows
                                                                    // a toast that names contactName, or actionType if
                                                                    // contactName is null or blank.
                                                                    TronNeonActionPill(
                                                                        text = "Test",
                                                                        color = TronGold,
                                                                        icon = Icons.Filled.PlayArrow,
                                                                        onClick = {
                                                                            if (alarm.isCallAlarm) {
                                                                                // TacticalCall.placeNativeCall gets the context and
                                                                                // the stored targetPhone. The number is not checked
                                                                                // before this call.
                                                                                com.example.utils.TacticalCall.placeNativeCall(context, alarm.targetPhone)
                                                                            } else {
                                                                                // Context may be a non-Activity context. Android
                                                                                // requires FLAG_ACTIVITY_NEW_TASK to start an
                                                                                // activity from one, so the flag is set below.
                                                                                context.startActivity(
                                                                                    Intent(context, AlarmAlertActivity::class.java).apply {
                                                                                        // These extra keys must match the keys
                                                                                        // AlarmAlertActivity reads. "trigger_sim" is always
                                                                                        // false for a test launch.
                                                                                        putExtra("title", alarm.title)
                                                                                        putExtra("trigger_sim", false)
                                                                                        putExtra("alarm_id", alarm.id)
                                                                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                                                                    }
                                                                                )
                                                                            }
                                                                            context.showToast("Initiating tactical test for ${alarm.contactName.ifBlank { alarm.actionType }}")
                                                                        },
                                                                        modifier = Modifier.weight(1f),
                                                                    )
                                                                    // Edit only sets isEditing to true and puts this
                                                                    // alarm into showAddAlarmDialog. Whatever reads
                                                                    // those two states must respond. The card makes no
                                                                    // database call here.
                                                                    TronNeonActionPill(
                                                                        text = "Edit",
                                                                        color = TronGoldBright,
                                                                        icon = Icons.Filled.Edit,
                                                                        onClick = {
                                                                            isEditing.value = true
                                                                            showAddAlarmDialog.value = alarm
                                                                        },
                                                                        modifier = Modifier.weight(1f),
                                                                    )
                                                                    // Delete removes the row and then cancels the
                                                                    // schedule by id, inside the caller's coroutine
                                                                    // scope. It asks for no confirmation, so one tap is
                                                                    // final.
                                                                    TronNeonActionPill(
                                                                        text = "Delete",
                                                                        color = TronRed,
                                                                        icon = Icons.Filled.Delete,
                                                                        onClick = {
                                                                            scope.launch {
                                                                                // The cancel on the next line runs only after
                                                                                // deleteAlarm returns. If the delete throws, the
                                                                                // coroutine ends before the cancel.
                                                                                db.alarmDao().deleteAlarm(alarm)
                                                                                AlarmScheduler.cancelAlarm(context, alarm.id)
                                                                            }
                                                                        },
                                                                        modifier = Modifier.weight(1f),
                                                                    )
                                                                }
                                                            } else {
                                                                // Test and Edit share the free width through
                                                                // weight(1f). The delete IconButton keeps a fixed
                                                                // 32.dp, which matches the buttons' 32.dp height.
                                                                Row(
                                                                    modifier = Modifier.fillMaxWidth(),
                                                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                                                    verticalAlignment = Alignment.CenterVertically
                                                                ) {
                                                                // Test Button
                                                                OutlinedButton(
                                                                    onClick = {
                                                                        if (alarm.isCallAlarm) {
                                                                            // Same call path as the tron Test pill. Change both
                                                                            // together so the two modes behave the same.
                                                                            com.example.utils.TacticalCall.placeNativeCall(context, alarm.targetPhone)
                                                                        } else {
                                                                            // Same launch as the tron branch, with the same
                                                                            // extras and NEW_TASK flag. Both copies need to stay
                                                                            // identical for the activity to get the same inputs.
                                                                            context.startActivity(
                                                                                Intent(context, AlarmAlertActivity::class.java).apply {
                                                                                    putExtra("title", alarm.title)
                                                                                    putExtra("trigger_sim", false)
                                                                                    putExtra("alarm_id", alarm.id)
                                                                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                                                                }
                                                                            )
                                                                        }
                                                                        context.showToast("Initiating tactical test for ${alarm.contactName.ifBlank { alarm.actionType }}")
                                                                    },
                                                                    shape = AppShape.chip,
                                                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                                                    modifier = Modifier.weight(1f).height(32.dp)
                                                                ) {
                                                                    // A 12.dp icon, a 2.dp gap and 9.sp text fit inside
                                                                    // the 32.dp-high chip with its 2.dp vertical
                                                                    // padding.
                                                                    Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(12.dp))
                                                                    Spacer(Modifier.width(2.dp))
                                                                    Text("Test", fontSize = 9.sp.fluid())
                                                                }

                                                                // Edit Button
                                                                OutlinedButton(
                                                                    onClick = {
                                                                        isEditing.value = true
                                                                        showAddAlarmDialog.value = alarm
                                                                    },
                                                                    shape = AppShape.chip,
                                                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                                                    modifier = Modifier.weight(1f).height(32.dp)
                                                                ) {
                                                                    // Same compact layout as the Test button. Only the
                                                                    // icon and the word differ.
                                                                    Icon(Icons.Filled.Edit, contentDescription = null, modifier = Modifier.size(12.dp))
                                                                    Spacer(Modifier.width(2.dp))
                                                                    Text("Edit", fontSize = 9.sp.fluid())
                                                                }

                                                                // Delete Button
                                                                IconButton(
                                                                    onClick = {
                                                                        scope.launch {
                                                                            // Same order as the tron Delete pill: remove the row
                                                                            // first, then cancel the scheduled alarm by id.
                                                                            db.alarmDao().deleteAlarm(alarm)
                                                                            AlarmScheduler.cancelAlarm(context, alarm.id)
                                                                        }
                                                                    },
                                                                    modifier = Modifier.size(32.dp)
                                                                ) {
                                                                    // Unlike the other icons, this one has a content
                                                                    // description, because the button shows no text. It
                                                                    // is tinted with the theme's error color to mark the
                                                                    // action as destructive.
                                                                    Icon(
                                                                        Icons.Filled.Delete,
                                                                        contentDescription = "Delete",
                                                                        tint = MaterialTheme.colorScheme.error,
                                                                        modifier = Modifier.size(16.dp)
                                                                    )
                                                                }
                                                            }
                                    }
                                }
}
}
