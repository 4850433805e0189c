/*
 * Renders one lead as a card inside a parent column: a header with avatar, name, stage and id
 * chips and edit/delete controls, then a details panel, a stage picker and two rows of action
 * buttons. WhoCallerThemeStyle.isTron() is checked at several points and switches the card
 * background, where the stage and id chips sit, and their shapes. Every tap goes back to the
 * caller, either through a callback parameter or through a click helper that receives that
 * callback together with the lead. The lead is only read here. A stage change shows up only after
 * the caller supplies a lead with new leadStatus or isLead values.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Message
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
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessContactEntity
import com.example.ui.components.tronRadiantPlate
import com.example.ui.components.TronChamferSurface
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronAngularShape
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.BlueLight
import com.example.ui.theme.BusinessTeal
import com.example.ui.theme.CrmBlue
import com.example.ui.theme.GreenLight
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronSurface
import com.example.util.CrmPipelineBoard

/**
 * Written as a ColumnScope extension so the card's own Column can sit in a parent column.
 * phoneText, leadNameStyle, stageLabel and cardId come in ready to display, and the card never
 * derives them from lead. context is used only to pass on to greenClick and tealClick.
 */
@Composable
internal fun ColumnScope.LeadCardColumnContent(
    stageColor: Color,
    lead: BusinessContactEntity,
    onCallerClick: (String, String) -> Unit,
    haptic: HapticFeedback,
    phoneText: String,
    leadNameStyle: TextStyle,
    stageLabel: String,
    cardId: String,
    onEditContact: (BusinessContactEntity) -> Unit,
    onDeleteLead: ((BusinessContactEntity) -> Unit)?,
    onUpdateLeadStatus: (String, String) -> Unit,
    context: Context,
    onOpenSendQuotation: (BusinessContactEntity) -> Unit,
    onOpenChat: (String, String) -> Unit,
    onDirectCall: (String) -> Unit
    ) {
// The Tron branch draws a radiant plate over a TronSurface at 0.88 alpha, and other styles draw a
// rail tinted by stageColor. In both branches padding comes after the background, so content sits
// 10dp inside the drawn plate rather than shrinking it.
val cardModifier = if (WhoCallerThemeStyle.isTron()) {
Modifier
.fillMaxWidth()
.tronRadiantPlate(10.dp, TronSurface.copy(alpha = 0.88f))
.padding(10.dp)
} else {
Modifier
.fillMaxWidth()
.pipelineConsoleRail(stageColor)
.padding(10.dp)
}
Column(modifier = cardModifier) {
        // Row 1: Avatar + Name + ID + Edit/Delete
        Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar
        Box(
        modifier = Modifier
        .size(48.dp)
        .clip(CircleShape)
        .background(BlueLight)
        .clickable {
            // avatarClick receives the haptic handle, the caller callback and the lead, so any
            // feedback and routing happen there rather than in this layout.
            avatarClick(haptic, onCallerClick, lead)
        },
        contentAlignment = Alignment.Center
        ) {
            // The initial is the first character uppercased, with "L" when that character is
            // missing or blank: "ada" gives "A", "" gives "L", and " bob" also gives "L" because
            // take(1) yields a space.
            Text(text = lead.name.take(1).ifBlank { "L" }.uppercase(), color = Color.White, fontSize = AppTokens.Type.titleSm, fontWeight = FontWeight.Bold)
            }

        Spacer(modifier = Modifier.width(10.dp))

            // Name + Company
        Column(
        modifier = Modifier
        .weight(1f)
        .clickable {
            // The whole name column, including company and phone, is one tap target, because this
            // clickable sits on the Column that takes the width between avatar and buttons through
            // weight(1f).
            nameClick(haptic, onCallerClick, lead)
        }
        ) {
            Row(
            modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
        ) {
        // weight(1f, fill = false) lets the name shrink and ellipsize only when the chips that
        // follow need room. Otherwise the chips sit right after the name instead of being pushed
        // to the far edge.
        pipelineConsoleText(
            text = lead.name.ifBlank { "New Lead" },
        modifier = Modifier.weight(1f, fill = false),
        tronColor = TronGold,
        style = leadNameStyle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            cut = 10.dp,
        )
        // In non-Tron styles the stage and id chips share the name row. Their text forces
        // left-to-right direction, so the label keeps its order under a right-to-left locale.
        if (!WhoCallerThemeStyle.isTron()) {
            Spacer(modifier = Modifier.width(6.dp))
                Surface(
                shape = pipelinePanelShape(AppShape.chip, cut = 8.dp),
                color = stageColor,
            ) {
                Text(
                    text = stageLabel,
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                    fontSize = AppTokens.Type.labelSm,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color.White,
                    letterSpacing = 0.45.sp,
                    style = TextStyle(textDirection = TextDirection.Ltr),
                )
            }
            Spacer(modifier = Modifier.width(4.dp))
                Surface(
                shape = pipelinePanelShape(AppShape.chip, cut = 8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(1.dp, pipelineConsoleEdge(MaterialTheme.colorScheme.outlineVariant)),
                ) {
                    Text(
                        text = cardId,
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                        fontSize = AppTokens.Type.labelSm,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            }
            // Tron places the stage and id chips on their own row below the name, using chamfered
            // and angular shapes instead of the chip panel shape.
            if (WhoCallerThemeStyle.isTron()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
                Box(
                modifier = Modifier.then(TronChamferSurface(6.dp, stageColor.copy(alpha = 0.14f), stageColor.copy(alpha = 0.85f), 1.dp, stageColor.copy(alpha = 0.3f), 3.dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Only the Tron chip falls back to "NEW" for a blank stageLabel. The non-Tron
                    // chip would show an empty pill in that case.
                    Text(
                        text = stageLabel.ifBlank { "NEW" },
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                        color = stageColor,
                        maxLines = 1,
                        style = TronType.hudCaption,
                    )
                }
                Spacer(modifier = Modifier.width(6.dp))
                Surface(
                    shape = TronAngularShape(6.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(1.dp, pipelineConsoleEdge(MaterialTheme.colorScheme.outlineVariant)),
                ) {
                    Text(
                        text = cardId,
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                    )
                }
            }
            }
            // The company line is skipped entirely when company is blank. With company "Acme" and
            // an empty role it reads "Acme • Prospect".
            if (lead.company.isNotBlank()) {
        Text(
            text = "${lead.company} • ${lead.role.ifBlank { "Prospect" }}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.labelMd,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        }
        Text(
            text = phoneText,
        color = MaterialTheme.colorScheme.outline,
            fontSize = AppTokens.Type.labelSm,
            )
            }

            // Edit & Delete Buttons grouped together on right
        Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
        // sizeIn sets a 48dp minimum before size is applied, so if AppTokens.Button.iconSize is
        // smaller the button is held at 48dp for touch. The icon inside still draws at iconSize.
        IconButton(
        onClick = {
            onEditContact(lead)
        },
        modifier = Modifier
        .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
        .size(AppTokens.Button.iconSize)
        ) {
            Icon(
            painter = rememberVectorPainter(Icons.Filled.Edit),
            contentDescription = "Edit Lead",
            tint = MaterialTheme.colorScheme.primary,
        modifier = Modifier.size(AppTokens.Button.iconSize)
        )
            }
        // A null onDeleteLead removes the delete button rather than disabling it, so the edit
        // button then stands alone at the end of the header.
        if (onDeleteLead != null) {
        IconButton(
        onClick = {
            onDeleteLead(lead)
        },
        modifier = Modifier
        .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
        .size(AppTokens.Button.iconSize)
        ) {
            Icon(
            painter = rememberVectorPainter(Icons.Filled.Delete),
            contentDescription = "Delete Lead",
            tint = MaterialTheme.colorScheme.error,
        modifier = Modifier.size(AppTokens.Button.iconSize)
        )
            }
            }
            }
        }

        Spacer(modifier = Modifier.height(5.dp))

            // Row 2: Lead Details Box
        Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = pipelinePanelShape(AppShape.chip, cut = 8.dp),
        color = CrmBlue.copy(alpha = 0.08f),
            border = BorderStroke(1.dp, pipelineConsoleEdge(CrmBlue.copy(alpha = 0.2f))),
        ) {
        LeadDetailsContent(lead)
        }

        Spacer(modifier = Modifier.height(5.dp))

            // Row 3: Quick Status Update Setup
        val scrollState = rememberScrollState()
        // displayStage is recomputed only when leadStatus or isLead changes. Other changes to the
        // lead reuse the cached stage across recompositions.
        val uiStage = remember(lead.leadStatus, lead.isLead) {
            CrmPipelineBoard.displayStage(lead.leadStatus, lead.isLead)
            }
            // The stage picker scrolls sideways, so the label and five chips of at least 48dp each
            // are not clipped on narrow cards. The scroll position is remembered per composition
            // of this card.
            Row(
            modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "Stage:", color = MaterialTheme.colorScheme.outline, fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
            // A chip is highlighted only on exact string equality with uiStage. If displayStage
            // returns a value outside this list, or a different case such as "new", no chip
            // appears selected.
            val statusOptions = listOf("NEW", "CONTACTED", "QUALIFIED", "PROPOSAL", "HOT")
            statusOptions.forEach { status ->
        val isSelected = uiStage == status
                    Box(
                    modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .clickable {
                        // Tapping a chip, including the one already selected, always hands the
                        // lead and that status string to statusClick. Nothing here suppresses a
                        // repeat.
                        statusClick(onUpdateLeadStatus, lead, status)
                    },
                    contentAlignment = Alignment.Center,
                    ) {
                // The selected chip drops its border and fills with BlueLight under white text,
                // and unselected chips keep the surface color with an outline edge.
                Surface(
                shape = RoundedCornerShape(5.dp),
                color = if (isSelected) BlueLight else MaterialTheme.colorScheme.surface,
                border = if (isSelected) null else BorderStroke(1.dp, pipelineConsoleEdge(MaterialTheme.colorScheme.outlineVariant)),
                    ) {
                        Text(
                            text = status,
                            modifier = Modifier
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                            fontSize = AppTokens.Type.labelSm,
                            fontWeight = FontWeight.Bold,
                            color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = TextStyle(textDirection = TextDirection.Ltr)
                        )
                }
            }
            }
            }

        Spacer(modifier = Modifier.height(6.dp))

            // Row 4: Connect Green + Teal Action Buttons
        Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
        ) {
        // Both connect buttons use weight(1f), so each gets half of the row width left after the
        // 8dp gap. Both pass context and the lead to their click helper.
        Button(
        onClick = {
            greenClick(context, lead)
        },
        modifier = Modifier
        .weight(1f)
        .height(AppTokens.Button.height),
        shape = pipelinePanelShape(AppShape.chip, cut = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
        ) {
            Text("Open Green", color = Color.White, fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        Button(
        onClick = {
            tealClick(context, lead)
        },
        modifier = Modifier
        .weight(1f)
        .height(AppTokens.Button.height),
        shape = pipelinePanelShape(AppShape.chip, cut = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BusinessTeal),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
        ) {
            Text("Teal Call", color = Color.White, fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            }

        Spacer(modifier = Modifier.height(5.dp))

            // Row 5: Pro CRM Actions (Send Quote, Chat, Direct Call)
        Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
        ) {
        // Weights 1.2, 1 and 0.8 sum to 3, so after the two 5dp gaps the email, SMS and call
        // buttons get about 40%, 33% and 27% of the remaining width. The email button passes the
        // lead straight to onOpenSendQuotation, and the SMS button goes through openChatClick with
        // onOpenChat and the lead.
        Button(
        onClick = {
            onOpenSendQuotation(lead)
        },
        modifier = Modifier
        .weight(1.2f)
        .height(AppTokens.Button.height),
        shape = pipelinePanelShape(AppShape.chip, cut = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = IndigoLight),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
        ) {
            Text("Open Email", color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }

            // Chat + Call Buttons
        Button(
        onClick = {
            openChatClick(onOpenChat, lead)
        },
        modifier = Modifier
        .weight(1f)
        .height(AppTokens.Button.height),
        shape = pipelinePanelShape(AppShape.chip, cut = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
        ) {
        // The icon's contentDescription differs from the visible "Open SMS" text, so screen
        // readers announce the description as well.
        Icon(rememberVectorPainter(Icons.Filled.Message), contentDescription = "Smart SMS", modifier = Modifier.size(AppTokens.Button.iconSize), tint = Color.White)
            Spacer(modifier = Modifier.width(3.dp))
            Text(text = "Open SMS", color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }

            // The call button is outlined rather than filled, and it hands onDirectCall and the
            // lead to directCallClick, which is called with that callback and the lead.
            OutlinedButton(
        onClick = {
            directCallClick(onDirectCall, lead)
        },
        modifier = Modifier
        .weight(0.8f)
        .height(AppTokens.Button.height),
        shape = pipelinePanelShape(AppShape.chip, cut = 8.dp),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
        ) {
        Icon(rememberVectorPainter(Icons.Filled.Call), contentDescription = "Call", modifier = Modifier.size(AppTokens.Button.iconSize), tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.width(3.dp))
            Text(text = "Call", color = MaterialTheme.colorScheme.primary, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
    }
}
