/*
 * Renders one staff device as a card: an avatar and summary row, a rate line, and two rows of
 * action buttons. Every value it shows comes from the passed StaffDeviceEntity. Every action is
 * either a caller-supplied callback or a helper that takes the Context. Each click handler is
 * wrapped in remember, keyed on its callback (or the context) and on staff. The card holds no
 * state of its own, so it redraws wholly from the entity whenever the caller passes a new one.
 */
package com.example.ui.screens

import android.content.Context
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.StaffDeviceEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.BusinessTeal
import com.example.ui.theme.fluid
import com.example.ui.theme.GreenLight
import com.example.util.FeatureUsageTracker
import com.example.util.PhoneNumberNormalizer

/**
 * Stateless composable that must run inside a ColumnScope. The four callbacks receive the staff
 * phone, and Chat and SMS also receive the staff name. The phone is therefore the key the caller
 * uses to find the device for delete, chat, call and SMS.
 */
@Composable
fun ColumnScope.StaffDeviceCard(
    staff: StaffDeviceEntity,
    context: Context,
    onOpenChat: (String, String) -> Unit,
    onDirectCall: (String) -> Unit,
    onSendSms: (String, String) -> Unit,
    onDeleteStaffDevice: (String) -> Unit
) {
    // Outer column with 12dp padding. Arrangement.spacedBy puts 8dp between the summary row, the
    // rate row and the two button rows without extra spacers.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Summary row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Staff avatar
            Box(
                modifier = Modifier
                    .size(AppTokens.Icon.xxl)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center
            ) {
                // Shows the first character of the name, uppercased, and falls back to "S" when
                // that character is blank. For example, "ops" gives "O", while "" and " ops" both
                // give a blank string, so "S" is shown.
                Text(
                    text = staff.staffName.take(1).uppercase().ifBlank { "S" },
                    color = Color.White,
                    fontSize = AppTokens.Type.titleSm,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.width(10.dp))

            // Weight 1 lets this text column take all the width the avatar and the 48dp delete
            // button leave. Long names and phone numbers therefore never push the delete button
            // off the card.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The weight uses fill = false, so a short name keeps its own width and the
                    // status chip sits right after it. A long name can grow only up to the free
                    // space and is cut to two lines with an ellipsis, which keeps the chip
                    // visible.
                    Text(
                        text = staff.staffName.ifBlank { "Staff Member" },
                        fontSize = 14.5.sp.fluid(),
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    
                    // Only the exact, case-sensitive string "PAIRED" gets the primary-container
                    // tint. Any other status, including empty or lowercase values, falls back to
                    // the muted surface-variant tint.
                    Surface(
                        shape = businessPanelShape(AppShape.chip, 8.dp),
                        color = if (staff.pairingStatus == "PAIRED") MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    ) {
                        // The raw pairingStatus is shown unchanged. The badge text always matches
                        // the stored value, while the colour only tells "PAIRED" apart from
                        // everything else.
                        val syncText = staff.pairingStatus
                        Text(
                            text = syncText,
                            fontSize = AppTokens.Type.labelSm,
                            fontWeight = FontWeight.Bold,
                            color = if (staff.pairingStatus == "PAIRED") MaterialTheme.colorScheme.primary else businessMutedText(),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The phone is formatted for display only. The callbacks below still receive
                    // the unformatted staffPhone.
                    Text(
                        text = PhoneNumberNormalizer.formatDisplay(staff.staffPhone),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppTokens.Type.labelMd
                    )
                    Text(
                        "•",
                        color = MaterialTheme.colorScheme.outline,
                        fontSize = 10.sp
                    )
                    // Role and department are put in the string as they are, so empty fields
                    // render as text like "Manager ()".
                    Text(
                        text = "${staff.role} (${staff.department})",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = AppTokens.Type.labelMd,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // Keying on both the callback and staff rebuilds the lambda when either changes.
            // Without the staff key, a card reused for another entity would keep deleting the
            // first staff member's phone.
            val deleteStaff = remember(onDeleteStaffDevice, staff) { { onDeleteStaffDevice(staff.staffPhone) } }
            IconButton(
                onClick = deleteStaff,
                modifier = Modifier.size(48.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = "Delete Staff Device",
                    tint = Color(0xFFEF4444)
                )
            }
        }

        // Hourly rate panel
        val staffHourlyRate = FeatureUsageTracker.getHourlyRate("STAFF_SUPERVISION_HUB")
        // The rate is fetched and formatted on every recomposition of the card, not remembered.
        // The text always reflects what the tracker returns at that moment.
        val staffHourlyInr = FeatureUsageTracker.formatHourlyRate(staffHourlyRate)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SpaceBetween pushes this label to the start and the policy label to the end. Any
            // leftover width goes between the two labels.
            Text(
                text = "Staff Live Activity: ₹$staffHourlyInr/hr active (Continuous Uptime)",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTokens.Type.labelMd,
                fontWeight = FontWeight.Medium
            )
            
            Text(
                text = "WhoCaller T&C and Privacy Policy",
                color = MaterialTheme.colorScheme.outline,
                fontSize = AppTokens.Type.labelSm
            )
        }

        // Action Buttons Row 1
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keyed on context and staff so the helper always receives the current entity and the
            // live Context, not values captured by an earlier composition.
            val openDetails = remember(context, staff) { { openStaffDetails(context, staff) } }
            Button(
                onClick = openDetails,
                modifier = Modifier
                    .weight(1f)
                    .height(AppTokens.Button.height),
                shape = businessPanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = GreenLight
                ),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
            ) {
                Text("View Details", fontSize = 10.5.sp.fluid(), color = Color.White, fontWeight = FontWeight.Bold)
            }

            // With weights 1 and 1.2, the space left after the 8dp gap is split about 45% to "View
            // Details" and 55% to "Manage Schedule". The longer label gets more width.
            val openSchedule = remember(context, staff) { { openStaffSchedule(context, staff) } }
            Button(
                onClick = openSchedule,
                modifier = Modifier
                    .weight(1.2f)
                    .height(AppTokens.Button.height),
                shape = businessPanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = com.example.ui.theme.BusinessTeal
                ),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
            ) {
                Text("Manage Schedule", fontSize = 10.5.sp.fluid(), color = Color.White, fontWeight = FontWeight.Bold)
            }
        }

        // Action Buttons Row 2
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Chat sends the phone and the name in that order, matching onOpenChat's (String,
            // String) signature. The same rebuild-on-staff-change keying as the other handlers
            // applies.
            val openChat = remember(onOpenChat, staff) { { onOpenChat(staff.staffPhone, staff.staffName) } }
            Button(
                onClick = openChat,
                modifier = Modifier
                    .weight(1f)
                    .height(AppTokens.Button.height),
                shape = businessPanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                ),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text("Chat", fontSize = 10.sp.fluid(), color = Color.White, fontWeight = FontWeight.Bold)
            }


            // Dial passes only the raw phone, and the caller decides how to place the call. Equal
            // weights give the three buttons in this row one third each of the width left after
            // the two 6dp gaps.
            val directCall = remember(onDirectCall, staff) { { onDirectCall(staff.staffPhone) } }
            OutlinedButton(
                onClick = directCall,
                modifier = Modifier
                    .weight(1f)
                    .height(AppTokens.Button.height),
                shape = businessPanelShape(AppShape.chip, 8.dp),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text("Dial", fontSize = 10.sp.fluid(), color = businessPrimaryText(), fontWeight = FontWeight.Bold)
            }

            // SMS passes the phone and the name in the same order as Chat. Both outlined buttons
            // use businessPrimaryText() for their label colour, since they have no filled
            // container behind the label.
            val sendSms = remember(onSendSms, staff) { { onSendSms(staff.staffPhone, staff.staffName) } }
            OutlinedButton(
                onClick = sendSms,
                modifier = Modifier
                    .weight(1f)
                    .height(AppTokens.Button.height),
                shape = businessPanelShape(AppShape.chip, 8.dp),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text("SMS", fontSize = 10.sp.fluid(), color = businessPrimaryText(), fontWeight = FontWeight.Bold)
            }

        }
    }
}
