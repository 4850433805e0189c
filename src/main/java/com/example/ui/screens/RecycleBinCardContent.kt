/*
 * Renders one recycle-bin entry for a business contact as a card. The card has a header row with a
 * module badge, an id chip and a purge countdown, then the contact's name, company and formatted
 * phone, an optional deal line, and a Delete/Restore action row. All data arrives through
 * parameters, and the function keeps no state of its own. Restore goes straight to the caller's
 * callback, while Delete only writes the contact into the caller-owned MutableState, so whoever
 * observes that state decides what follows. The outer look switches on WhoCallerThemeStyle.isTron()
 * each time the card recomposes.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessContactEntity
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.DangerLight
import com.example.ui.theme.GreenLight
import com.example.ui.theme.TronSurface
import com.example.util.PhoneNumberNormalizer

@Composable
internal fun RecycleBinCardContent(
    contact: BusinessContactEntity,
    daysLeft: Int,
    badgeColor: Color,
    moduleBadge: String,
    uniqueId: String,
    onRestoreContact: (BusinessContactEntity) -> Unit,
    itemToDeletePermanently: MutableState<BusinessContactEntity?>
) {
    // When the Tron style is active, the card gets a radiant plate with a mostly opaque surface
    // fill; otherwise the plain Modifier leaves the Column undecorated.
    val tronPlate = if (WhoCallerThemeStyle.isTron()) {
        Modifier.tronRadiantPlate(
            radius = 10.dp,
            backgroundColor = TronSurface.copy(alpha = 0.88f)
        )
    } else {
        Modifier
    }
    // The plate is chained before padding so that the 10dp inset falls inside the decorated area
    // rather than around it.
    Column(Modifier.then(tronPlate).padding(10.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge background is the badge color at 12% alpha behind text in the full
                // color, so one color parameter drives both.
                Surface(
                    shape = pipelinePanelShape(AppShape.chip, 8.dp),
                    color = badgeColor.copy(alpha = 0.12f)
                ) {
                    Text(
                        moduleBadge.uppercase(),
                        Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = badgeColor
                    )
                }
                Surface(
                    shape = pipelinePanelShape(AppShape.chip, 8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Text(uniqueId, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
                }
            }
            // The countdown switches to the danger color below seven days: daysLeft 6 renders in
            // danger red, while 7 renders in the outline color. The number is printed as given, so
            // zero or negative counts appear unchanged.
            Text(
                "Auto-purges in $daysLeft days",
                color = if (daysLeft < 7) DangerLight else MaterialTheme.colorScheme.outline,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(6.dp))
        // Fall back to the deal title, then a generic label, when the contact has no name
        Text(
            contact.name.ifBlank { contact.dealTitle.ifBlank { "Work Contact" } },
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // A blank company falls back to "Direct Client", and the phone is passed through
        // PhoneNumberNormalizer.formatDisplay before it is shown.
        Text(
            "${contact.company.ifBlank { "Direct Client" }} \u2022 ${PhoneNumberNormalizer.formatDisplay(contact.phone)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.5.sp
        )
        // This line appears only for a non-blank deal title. When the name is blank, the title
        // line above already shows this same deal title, so it appears twice on the card.
        if (contact.dealTitle.isNotBlank()) {
            Text(
                "Deal: ${contact.dealTitle}",
                color = MaterialTheme.colorScheme.outline,
                fontSize = 10.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Pressing Delete removes nothing here; it sets the shared state to this contact,
            // replacing any contact held there before.
            OutlinedButton(
                onClick = { itemToDeletePermanently.value = contact },
                modifier = Modifier.height(48.dp),
                shape = pipelinePanelShape(AppShape.chip, 8.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
            ) {
                Text("Delete")
            }
            Spacer(Modifier.width(8.dp))
            // Restore hands the contact to the callback at once, with no confirmation step inside
            // this card.
            Button(
                onClick = { onRestoreContact(contact) },
                modifier = Modifier.height(48.dp),
                shape = pipelinePanelShape(AppShape.chip, 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)
            ) {
                Text("Restore")
            }
        }
    }
}
