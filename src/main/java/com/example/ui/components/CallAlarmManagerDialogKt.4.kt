/*
 * Renders one call alarm as a Material 3 card in Jetpack Compose. The alarm is sorted into one of
 * five kinds by reading its text fields, and that kind sets the accent color, the type chip label
 * and the detail line. The header shows the time, the chips, the title and the detail line beside
 * an enable switch, and a footer holds the test, tracker, duplicate and delete actions. Nothing is
 * remembered between recompositions: every value is recomputed from the entity each time, and each
 * tap goes straight to a caller lambda, so nothing on screen changes until the caller passes in an
 * updated entity.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallAlarmEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.amberWarning
import com.example.ui.theme.bluePrimary
import com.example.ui.theme.dangerLight
import com.example.ui.theme.fluid
import com.example.ui.theme.greenLight
import com.example.ui.theme.pinkPrimary
import com.example.ui.theme.purpleAccent
import com.example.ui.theme.tealPrimary
import java.io.File

// Card for one call alarm: time, type/repeat/priority chips, title, detail line, toggle and actions.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EnhancedCallAlarmCard(
    entity: CallAlarmEntity,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onTestTrigger: () -> Unit,
    onOpenTracker: () -> Unit,
    onDuplicate: () -> Unit
) {
    // Family needs a recipient name, blank task notes and an actionMode other than "MANUAL". The
    // reminderMessage must also not contain "meme", "Motion" or "Video", matched ignoring case.
    // For example, name "Ana", notes "" and message "Wake up" counts as family. That same alarm
    // with message "Watch video" does not, and falls through to the later checks.
    val isFamily = entity.targetRecipientName.isNotBlank() && entity.taskNotes.isBlank() && entity.actionMode != "MANUAL" && !entity.reminderMessage.contains("meme", ignoreCase = true) &&
            !entity.reminderMessage.contains("Motion", ignoreCase = true) && !entity.reminderMessage.contains("Video", ignoreCase = true)
    // Staff only needs task notes, so it can be true together with isMeme or isMotion; the order
    // of the when blocks below decides which one wins.
    val isStaff = entity.taskNotes.isNotBlank()
    // A "MANUAL" actionMode alone makes an alarm a meme alarm, even when its message has no "meme"
    // in it.
    val isMeme = entity.reminderMessage.contains("meme", ignoreCase = true) || entity.actionMode == "MANUAL"
    // Only "Motion" is checked here; a message that contains "Video" but not "Motion" or "meme"
    // and has no task notes matches no flag and ends up in the else branch.
    val isMotion = entity.reminderMessage.contains("Motion", ignoreCase = true)

    // The order of the branches sets the precedence: family, staff, meme, motion, then the teal
    // default. For example, notes "Buy milk" with message "meme clip" sets both isStaff and
    // isMeme, and staff wins, giving purple.
    val accentColor = when {
        isFamily -> bluePrimary
        isStaff -> purpleAccent
        isMeme -> pinkPrimary
        isMotion -> amberWarning
        else -> tealPrimary
    }

    Card(
        shape = AppShape.cardLg,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp)
        ) {
            // Header Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the width the Switch does not use, which
                // pins the Switch to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The time turns primary-colored only while the alarm is enabled, so
                        // disabled alarms stand out at a glance.
                        Text(
                            text = formatAlarmTime(entity.hour, entity.minute),
                            color = if (entity.isEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = AppTokens.Type.titleLg,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The chip background is the accent color at 15% alpha, while its text
                        // uses the full accent color.
                        Surface(
                            color = accentColor.copy(alpha = 0.15f),
                            shape = AppShape.chip
                        ) {
                            // Uses the same branch order as accentColor so the label always
                            // matches the chip color. In the motion case, actionType "SHAKE_PHONE"
                            // becomes "shake phone" and then "Shake phone".
                            val alarmTypeLabel = when {
                                isFamily -> "👨‍👩‍👧 Family • ${entity.targetRecipientName.ifBlank { "Child" }}"
                                isStaff -> "💼 Staff • ${entity.targetRecipientName.ifBlank { "Assigned" }}"
                                isMeme -> "😂 Meme Video"
                                isMotion -> "Video • ${entity.actionType.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }}"
                                else -> "Smart Call"
                            }
                            // softWrap false and maxLines 1 keep a long recipient name on one line
                            // instead of making the header row taller.
                            Text(
                                text = alarmTypeLabel,
                                color = accentColor,
                                fontSize = AppTokens.Type.labelSm,
                                fontWeight = FontWeight.SemiBold,
                                softWrap = false,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                            )
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                        // Repeat Badge
                        Surface(
                            color = MaterialTheme.colorScheme.surface,
                            shape = AppShape.chip
                        ) {
                            // Formatted the same way as actionType, so "EVERY_DAY" shows as "Every
                            // day" and "WEEKDAYS" as "Weekdays".
                            Text(
                                text = entity.repeatType.replace("_", " ")
                                    .lowercase().replaceFirstChar { it.uppercase() },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = AppTokens.Type.labelSm,
                                fontWeight = FontWeight.SemiBold,
                                softWrap = false,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                        // Priority Badge
                        if (entity.priority == "URGENT" || entity.priority == "HIGH") {
                            // The spacer sits inside the if, so no gap is left when the priority
                            // badge is not shown.
                            Spacer(modifier = Modifier.width(4.dp))
                            Surface(
                                color = dangerLight.copy(alpha = 0.15f),
                                shape = AppShape.chip
                            ) {
                                // Shows the raw priority string, either "URGENT" or "HIGH", since
                                // only those two values reach this point.
                                Text(
                                    text = entity.priority,
                                    color = dangerLight,
                                    fontSize = fluid(9.sp),
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = entity.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = fluid(13.5.sp),
                        fontWeight = FontWeight.Bold
                    )
                    // Follows the same precedence as the type chip, so the detail line always
                    // describes the same kind of alarm the chip names.
                    val subText = when {
                        isFamily -> {
                            val childName = entity.targetRecipientName.ifBlank { "Dependent Device" }
                            val notePart = if (entity.taskNotes.isNotBlank()) " • Note: ${entity.taskNotes}" else ""
                            "Target Child: $childName$notePart"
                        }
                        isStaff -> {
                            // Falls back to "Team Member" when no recipient is set, giving, for
                            // example, "Assigned Staff: Team Member • Task: Buy milk".
                            val staffName = entity.targetRecipientName.ifBlank { "Team Member" }
                            val notePart = if (entity.taskNotes.isNotBlank()) " • Task: ${entity.taskNotes}" else ""
                            "Assigned Staff: $staffName$notePart"
                        }
                        // The label depends on what referenceVideoPath holds: a web URL, an
                        // existing local file, or anything else, including an empty path.
                        isMeme -> {
                            // The scheme check ignores case, and the site is found by searching
                            // the whole path string rather than a parsed host. Instagram is
                            // checked before YouTube, and any other http or https link gets the
                            // generic web label.
                            if (entity.referenceVideoPath.startsWith("http://", ignoreCase = true) || entity.referenceVideoPath.startsWith("https://", ignoreCase = true)) {
                                if (entity.referenceVideoPath.contains("instagram.com", ignoreCase = true)) {
                                    "🎬 Instagram Reel Alarm"
                                } else if (entity.referenceVideoPath.contains("youtube.com", ignoreCase = true) || entity.referenceVideoPath.contains("youtu.be", ignoreCase = true)) {
                                    "🎬 YouTube Short Alarm"
                                } else {
                                    "🎬 Web Video Reel Alarm"
                                }
                            } else if (entity.referenceVideoPath.isNotBlank() && File(entity.referenceVideoPath).exists()) {
                                "🎬 Video: ${File(entity.referenceVideoPath).name}"
                            } else {
                                "😂 Video Meme Alarm (Plays Full Screen)"
                            }
                        }
                        // For example, targetDurationSec 30 with the failsafe on reads "Motion
                        // Verification: 30s required • Failsafe: Active".
                        isMotion -> {
                            "Motion Verification: ${entity.targetDurationSec}s required • Failsafe: ${if (entity.failsafeEnabled) "Active" else "Off"}"
                        }
                        else -> {
                            // A blank phone shows as "Any Call", so contact "Office" with
                            // lookbackHours 2 reads "Target: Office (Any Call) • Lookback: 2h".
                            val phone = entity.targetPhone.ifBlank { "Any Call" }
                            "Target: ${entity.contactName} ($phone) • Lookback: ${entity.lookbackHours}h"
                        }
                    }
                    Text(
                        text = subText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppTokens.Type.labelMd
                    )
                }
                // The switch reports the new value to onToggle, but its checked state stays tied
                // to entity.isEnabled until the caller recomposes the card with an updated entity.
                Switch(
                    checked = entity.isEnabled,
                    onCheckedChange = onToggle,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = greenLight)
                )
            }

            // Action Footer Row
            Spacer(modifier = Modifier.height(10.dp))
            // With at most two items per row, Test and Tracker share the first line, each taking
            // half the width through weight(1f). The nested Row is the third item, so it always
            // wraps onto a second line across the full width.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                maxItemsInEachRow = 2
            ) {
                // Primary
                OutlinedButton(
                    onClick = onTestTrigger,
                    modifier = Modifier.weight(1f).heightIn(min = AppTokens.Layout.touchMin),
                    shape = AppShape.chip,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    // The icon has a null content description because the "Test" text beside it
                    // already labels the button for accessibility.
                    Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(3.dp))
                    Text("Test", fontSize = fluid(9.sp), maxLines = 1, fontWeight = FontWeight.Bold)
                }
                // Secondary
                OutlinedButton(
                    onClick = onOpenTracker,
                    modifier = Modifier.weight(1f).heightIn(min = AppTokens.Layout.touchMin),
                    shape = AppShape.chip,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Icon(Icons.Default.Receipt, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(3.dp))
                    Text("Tracker", fontSize = fluid(9.sp), maxLines = 1, fontWeight = FontWeight.SemiBold)
                }
                // Grouping Duplicate and Delete in one Row keeps them together on the second line
                // of the FlowRow instead of letting each become a separate item.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tertiary outlined
                    OutlinedButton(
                        onClick = onDuplicate,
                        modifier = Modifier.sizeIn(minWidth = AppTokens.Layout.touchMin, minHeight = AppTokens.Layout.touchMin),
                        shape = AppShape.chip,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        // This icon is slightly smaller than the 14 dp icons in the buttons above,
                        // and like them it relies on its text label for accessibility.
                        Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(13.dp))
                        Spacer(Modifier.width(3.dp))
                        Text("Duplicate", fontSize = fluid(9.sp), maxLines = 1, fontWeight = FontWeight.SemiBold)
                    }
                    // Destructive icon button
                    IconButton(
                        onClick = onDelete,
                        modifier = Modifier.size(AppTokens.Layout.touchMin)
                    ) {
                        // This is the only icon with a content description, because the delete
                        // button has no visible text; the error tint marks it as destructive.
                        Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(17.dp))
                    }
                }
            }
        }
    }
}
