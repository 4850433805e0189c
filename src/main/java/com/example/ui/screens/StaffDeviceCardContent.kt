/*
 * Renders one staff device as a card of stacked sections. The first is a header with an initial
 * avatar, the name, a presence chip, a details line and edit and unpair buttons. Below it come a
 * device model and battery strip, a pairing banner, an optional location banner and a full-width
 * button. Every value shown comes from the single StaffDeviceEntity on each recomposition, and the
 * card keeps no state of its own. The three callbacks receive that same entity unchanged, so
 * editing, unpairing and viewing calls are all handled by the caller, which redraws the card by
 * passing a new entity; as a ColumnScope extension it can only be called inside a Column's
 * content.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.StaffDeviceEntity
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.AmberLight
import com.example.ui.theme.fluid
import com.example.ui.theme.GreenLight
import com.example.ui.theme.DangerLight
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronSurface
import com.example.util.CallLogUtils
import com.example.util.PhoneNumberNormalizer

/** Card content for a single staff device in the staff devices sub tab. */
@Composable
internal fun ColumnScope.StaffDeviceCardContent(
    staff: StaffDeviceEntity,
    onViewStaffCalls: (StaffDeviceEntity) -> Unit,
    onEditStaff: (StaffDeviceEntity) -> Unit,
    onUnpairStaff: (StaffDeviceEntity) -> Unit
) {
    // The outer column fills the width. The themed plate is added only when
    // WhoCallerThemeStyle.isTron() is true, and the padding is chained after it so the 14 dp inset
    // sits inside the plate.
    Column(
        modifier = Modifier.fillMaxWidth()
            .then(
                if (WhoCallerThemeStyle.isTron()) {
                    // Plate built with a 12 dp argument over TronSurface at 88 percent opacity.
                    Modifier.tronRadiantPlate(
                        12.dp,
                        TronSurface.copy(alpha = 0.88f)
                    )
                } else {
                    // An empty Modifier leaves the chain unchanged for the non-Tron style, so only
                    // the padding applies.
                    Modifier
                }
            )
            .padding(14.dp)
    ) {
        // Header: avatar, name, online status, department, role, phone
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 42 dp circular avatar filled with the theme primary colour; clip comes before
            // background so the fill is drawn round.
            Box(
                modifier = Modifier.size(42.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center
            ) {
                // Shows the first character of the name in upper case, so "anita" gives "A". An
                // empty name, or one starting with a space, yields a blank string that ifBlank
                // replaces with "S".
                Text(
                    text = staff.staffName.take(1).uppercase().ifBlank { "S" },
                    color = Color.White,
                    fontSize = fluid(17.sp),
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            
            // Weight 1 gives this column all the width left after the avatar, the spacer and the
            // two icon buttons, so a long name wraps to two lines and then ellipsizes instead of
            // pushing the buttons off the card.
            Column(modifier = Modifier.weight(1f)) {
                // Presence needs both checks to pass: the sync timestamp must satisfy
                // CallLogUtils.isDeviceOnline and the stored isOnline flag must be true. If either
                // fails, the chip falls back to the amber last-seen state.
                val isOnline = CallLogUtils.isDeviceOnline(staff.lastSyncTimestamp) && staff.isOnline
                // Computed on every pass, even when the device is online, but displayed only in
                // the offline branch of the chip text.
                val lastSyncStatus = CallLogUtils.formatRelativeTime(staff.lastSyncTimestamp)
                
                // The name goes through staffConsoleText with TronGold as its glowColor argument,
                // a bold 14.5 sp fluid size and a limit of two lines.
                staffConsoleText(
                    text = staff.staffName,
                    color = MaterialTheme.colorScheme.onSurface,
                    glowColor = TronGold,
                    style = LocalTextStyle.current.copy(fontSize = fluid(14.5.sp), fontWeight = FontWeight.Bold),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    glowRadius = 10.dp
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Presence chip with a green tint at 15 percent opacity when online and amber
                // otherwise; the dot and label below make the same colour choice, so the three
                // always agree.
                Surface(
                    color = if (isOnline) GreenLight.copy(alpha = 0.15f) else AmberLight.copy(alpha = 0.15f),
                    shape = AppShape.chip
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .background(if (isOnline) GreenLight else AmberLight, CircleShape)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // Online reads "Active Now"; offline reads "Last seen" followed by the
                        // relative time string from formatRelativeTime.
                        Text(
                            text = if (isOnline) "Active Now" else "Last seen $lastSyncStatus",
                            color = if (isOnline) GreenLight else AmberLight,
                            fontSize = AppTokens.Type.labelSm,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                // Department and role are printed as stored and joined with bullets to the phone
                // number after PhoneNumberNormalizer.formatDisplay.
                Text(
                    "${staff.department} • ${staff.role} • ${PhoneNumberNormalizer.formatDisplay(staff.staffPhone)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelMd
                )
            }

            // Edit icon button
            IconButton(
                onClick = { onEditStaff(staff) },
                modifier = Modifier.size(AppTokens.Spacing.touchTargetMin)
            ) {
                // The enclosing IconButton passes this card's entity to onEditStaff; the button
                // takes the minimum touch target size while the icon itself uses the medium icon
                // size.
                TronIcon(
                    Icons.Default.Edit,
                    "Edit details",
                    Modifier.size(AppTokens.Icon.md),
                    MaterialTheme.colorScheme.primary
                )
            }
            // Unpair icon button
            IconButton(
                onClick = { onUnpairStaff(staff) },
                modifier = Modifier.size(AppTokens.Spacing.touchTargetMin)
            ) {
                // Tinted with DangerLight; the enclosing button hands the entity straight to
                // onUnpairStaff, and this card shows no confirmation of its own.
                TronIcon(
                    Icons.Default.Delete,
                    "Unpair",
                    Modifier.size(AppTokens.Icon.md),
                    DangerLight
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Device model and battery level strip
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, AppShape.chip)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, AppShape.chip)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the model name take the free space and ellipsize on one line, leaving
            // the battery group at its natural width on the right.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TronIcon(
                    Icons.Default.Smartphone, 
                    "Device model", 
                    Modifier.size(AppTokens.Icon.xs), 
                    MaterialTheme.colorScheme.outline
                )
                Spacer(modifier = Modifier.width(4.dp))
                // An empty or whitespace-only deviceModel is shown as "Mobile Device".
                Text(
                    text = staff.deviceModel.ifBlank { "Mobile Device" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelSm,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            
            Row(verticalAlignment = Alignment.CenterVertically) {
                TronIcon(
                    Icons.Default.BatteryChargingFull, 
                    "Battery level", 
                    Modifier.size(AppTokens.Icon.xs), 
                    GreenLight
                )
                Spacer(modifier = Modifier.width(2.dp))
                // The battery value is printed raw with a percent sign, so 57 becomes "57%", with
                // no clamping or rounding here. The icon beside it is always the charging glyph in
                // green, whatever the level.
                Text(
                    text = "${staff.batteryLevel}%",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.5.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(6.dp))

        // Pairing status banner
        val isVerified = staff.pairingStatus.equals("PAIRED", ignoreCase = true) || staff.pairingStatus.equals("ACTIVE", ignoreCase = true)
        // isVerified is true only when pairingStatus equals PAIRED or ACTIVE ignoring case, so
        // "paired" counts while "Pending" or an empty status gives the amber banner. The
        // background and border reuse the same colour at 12 and 40 percent opacity.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppShape.chip)
                .background((if (isVerified) GreenLight else AmberLight).copy(alpha = 0.12f))
                .border(0.5.dp, (if (isVerified) GreenLight else AmberLight).copy(alpha = 0.4f), AppShape.chip)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The icon, its content description, its tint and the text below all switch on
            // isVerified together.
            TronIcon(
                if (isVerified) Icons.Default.CheckCircle else Icons.Default.HourglassTop,
                if (isVerified) "Connected" else "Not Connected",
                Modifier.size(14.dp),
                if (isVerified) GreenLight else AmberLight
            )
            Text(
                text = if (isVerified) "Connected to Organization" else "Not Connected • Awaiting Pairing",
                color = if (isVerified) GreenLight else AmberLight,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Location banner, shown only when coordinates are known
        if (staff.latitude != 0.0 || staff.longitude != 0.0) {
            // The banner appears unless both coordinates are exactly 0.0, so a zero pair is
            // treated as no location. isSharingLive needs a positive locationTimestamp that also
            // passes isDeviceOnline; the greater-than-zero check short-circuits, so a zero
            // timestamp never reaches isDeviceOnline.
            val isSharingLive = staff.locationTimestamp > 0 && CallLogUtils.isDeviceOnline(staff.locationTimestamp)
            // With no positive timestamp the relative time stays an empty string, which leaves the
            // parentheses in the amber caption empty.
            val lastSeenTime = if (staff.locationTimestamp > 0) CallLogUtils.formatRelativeTime(staff.locationTimestamp) else ""
            
            Spacer(modifier = Modifier.height(8.dp))
            // Live sharing gets a primary container tint at 35 percent opacity; otherwise the
            // banner uses amber at 12 percent.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShape.chip)
                    .background(
                        if (isSharingLive) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
                        else AmberLight.copy(alpha = 0.12f)
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TronIcon(
                        if (isSharingLive) Icons.Default.LocationOn else Icons.Default.LocationOff,
                        "GPS Location",
                        Modifier.size(14.dp),
                        if (isSharingLive) MaterialTheme.colorScheme.primary else AmberLight
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // A stored address takes priority. When it is blank, the coordinates are shown
                    // to four decimals, so 12.345678 and 77.5 give "GPS: 12.3457, 77.5000".
                    // String.format uses the default locale, so the decimal separator follows the
                    // device locale, and weight 1 lets the text fill the row beside the icon.
                    Text(
                        text = staff.locationAddress.ifBlank { "GPS: %.4f, %.4f".format(staff.latitude, staff.longitude) },
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = AppTokens.Type.labelMd,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                // The caption switches between the live label and the last-known label carrying
                // the relative time.
                Text(
                    text = if (isSharingLive) "📍 Live Activity & Battery" else "⚠️ Last Known ($lastSeenTime)",
                    color = if (isSharingLive) MaterialTheme.colorScheme.primary else AmberLight,
                    fontSize = AppTokens.Type.labelSm,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Full-width 48 dp button whose click passes the entity to onViewStaffCalls. Its label is
        // fixed text and does not depend on any staff field.
        Button(
            onClick = { onViewStaffCalls(staff) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = AppShape.chip,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
        ) {
            // White extra-bold label in fluid 10.5 sp, drawn over the primary container colour set
            // on the button.
            Text(
                "📋 Staff Mobile Sync Active",
                color = Color.White,
                fontSize = fluid(10.5.sp),
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

/**
 * The card's name line: under TRON it glows in [glowColor] (TronNeonText, which shows every line);
 * in the other themes it is plain text in [color] cut to [maxLines].
 */
@Composable
private fun staffConsoleText(
    text: String,
    color: Color,
    glowColor: Color,
    style: TextStyle,
    maxLines: Int,
    overflow: TextOverflow,
    glowRadius: Dp,
) {
    if (WhoCallerThemeStyle.isTron()) {
        TronNeonText(text = text, color = glowColor, glowColor = glowColor, style = style, glowRadius = glowRadius)
    } else {
        Text(text = text, color = color, style = style, maxLines = maxLines, overflow = overflow)
    }
}
