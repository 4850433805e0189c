/*
 * Renders one enquiry as a card inside a column. The card has a header with a status-coloured
 * avatar, the title, badges, and the customer name and phone, followed by an optional requirement
 * panel, a line with the budget, quotation and date, and a row of action buttons. The composable
 * holds no state of its own: every user action goes back to the caller through the callback
 * parameters. The enquiry's status string sets the card's accent colour and decides whether the
 * convert action is shown. The console flag and the theme style check pick between two visual
 * treatments of the same content.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.EnquiryEntity
import com.example.ui.components.TronIcon
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.DangerLight
import com.example.ui.theme.fluid
import com.example.ui.theme.GreenLight
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronSurface
import com.example.util.CrmPipelineBoard
import com.example.util.PhoneNumberNormalizer

import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun ColumnScope.EnquiryCardContent(
    console: Boolean,
    enquiry: EnquiryEntity,
    haptic: HapticFeedback,
    onCallerClick: (String, String) -> Unit,
    onOpenChat: (String, String) -> Unit,
    onDirectCall: (String) -> Unit,
    onDeleteEnquiry: (EnquiryEntity) -> Unit,
    onConvertToLead: (EnquiryEntity) -> Unit,
    sdf: SimpleDateFormat
) {
    // An exact string match, so any other spelling or case counts as not converted. The result
    // picks the accent colour and hides the convert button.
    val isConverted = enquiry.status == "CONVERTED_LEAD"

    // Children are stacked with 6dp gaps. The padding comes after the background modifier, so the
    // plate or rail is drawn under the 12dp inset and not inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (console) {
                    // In console mode the card draws a plate with a semi-transparent fill, and
                    // status has no effect on the background.
                    Modifier.tronRadiantPlate(
                        radius = 16.dp,
                        backgroundColor = TronSurface.copy(alpha = 0.88f)
                    )
                } else {
                    // Outside console mode the rail colour follows status: converted first, then
                    // quoted, then a default for every other status, including blank or unknown
                    // values.
                    Modifier.enquiryConsoleRail(
                        color = when {
                            isConverted -> Color(0xFFEA580C)
                            enquiry.status == "QUOTED" -> Color(0xFF059669)
                            else -> Color(0xFF0284C7)
                        }
                    )
                }
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar repeats the same three-way status colour choice as the rail, so a new
            // status or colour has to be added in both places to keep them matching.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            isConverted -> Color(0xFFEA580C)
                            enquiry.status == "QUOTED" -> Color(0xFF059669)
                            else -> Color(0xFF0284C7)
                        }
                    )
                    .clickable {
                        // Haptic feedback fires before the callback, so the user feels the tap
                        // even if the callback navigates away.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onCallerClick(enquiry.phone, enquiry.name)
                    },
                contentAlignment = Alignment.Center
            ) {
                TronIcon(Icons.Default.QuestionAnswer, null, modifier = Modifier.size(AppTokens.Icon.sm), tint = Color.White)
            }
            Spacer(modifier = Modifier.width(10.dp))
            // The weight makes this column take all the width left after the avatar, the spacer
            // and the delete button. That keeps the delete button fixed at the trailing edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With fill set to false, the title may shrink and ellipsize to leave room for
                    // the badges, but a short title does not stretch to push them to the far edge.
                    // A blank title shows a generic placeholder.
                    enquiryConsoleText(
                        text = enquiry.title.ifBlank { "General Enquiry" },
                        modifier = Modifier.weight(1f, fill = false),
                        tronColor = TronGold,
                        style = LocalTextStyle.current.copy(
                            fontSize = fluid(13.5.sp),
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Exactly one badge placement renders per theme style: inline and full size
                    // next to the title here, or on its own full-width line below when the style
                    // check is true.
                    if (!WhoCallerThemeStyle.isTron()) {
                        EnquiryRowBadges(enquiry, compact = false)
                    }
                }
                if (WhoCallerThemeStyle.isTron()) {
                    EnquiryRowBadges(enquiry, compact = true, modifier = Modifier.fillMaxWidth())
                }
                // The whole name-and-phone row is a second tap target that makes the same
                // haptic-plus-callback call as the avatar, passing the raw phone and not the
                // formatted one.
                Row(
                    modifier = Modifier.clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onCallerClick(enquiry.phone, enquiry.name)
                    },
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Unlimited lines with clip overflow make a long name wrap onto more lines
                    // instead of being cut off with an ellipsis.
                    enquiryConsoleText(
                        text = enquiry.name.ifBlank { "Customer" },
                        style = LocalTextStyle.current.copy(
                            fontSize = AppTokens.Type.labelMd,
                            fontWeight = FontWeight.SemiBold
                        ),
                        color = MaterialTheme.colorScheme.onSurface,
                        tronColor = TronGold,
                        maxLines = Int.MAX_VALUE,
                        overflow = TextOverflow.Clip
                    )
                    Text(
                        text = "•",
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.outline
                    )
                    // Both the raw number and its display-formatted form are passed in, and the
                    // label shown is whatever phoneLabel builds from the two.
                    Text(
                        text = CrmPipelineBoard.phoneLabel(
                            enquiry.phone,
                            PhoneNumberNormalizer.formatDisplay(enquiry.phone)
                        ),
                        fontSize = fluid(11.5.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The minimum size comes first in the chain, so a smaller token size is raised to at
            // least 48dp and the touch target never drops below that.
            IconButton(
                onClick = { onDeleteEnquiry(enquiry) },
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .size(AppTokens.Button.iconSize)
            ) {
                TronIcon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Delete Enquiry",
                    modifier = Modifier.size(AppTokens.Icon.sm),
                    tint = DangerLight
                )
            }
        }

        // The panel is left out entirely when the requirement is empty or only whitespace. Longer
        // text is cut to three lines with an ellipsis.
        if (enquiry.requirement.isNotBlank()) {
            val requirementShape = enquiryPanelShape(AppShape.innerPanel, 12.dp)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = requirementShape,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
            ) {
                Text(
                    text = enquiry.requirement,
                    fontSize = fluid(11.5.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(10.dp)
                )
            }
        }

        // SpaceBetween puts the budget at the start and the date at the end. When a quotation
        // number exists, its badge sits midway between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Zero or negative budgets both show the placeholder. toInt() drops any fraction
            // without rounding, so a value of 45999.9 would read ₹45999, and no digit grouping is
            // applied.
            if (enquiry.budget > 0) {
                Text(
                    text = "Est. Budget: ₹${enquiry.budget.toInt()}",
                    fontSize = fluid(11.5.sp),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
            } else {
                Text(
                    text = "Est. Budget: TBD",
                    fontSize = AppTokens.Type.labelMd,
                    color = MaterialTheme.colorScheme.outline
                )
            }

            if (enquiry.quotationNumber.isNotBlank()) {
                // The badge border colour goes through enquiryConsoleEdge, while the fill and the
                // text keep the fixed quoted colour directly.
                val quotationBadgeShape = enquiryPanelShape(AppShape.chip, 8.dp)
                Surface(
                    shape = quotationBadgeShape,
                    color = Color(0xFF059669).copy(alpha = 0.12f),
                    border = BorderStroke(1.dp, enquiryConsoleEdge(Color(0xFF059669).copy(alpha = 0.3f)))
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        TronIcon(Icons.Default.ReceiptLong, null, modifier = Modifier.size(12.dp), tint = Color(0xFF059669))
                        enquiryConsoleText(
                            text = enquiry.quotationNumber,
                            style = LocalTextStyle.current.copy(
                                fontSize = AppTokens.Type.labelSm,
                                fontWeight = FontWeight.Bold
                            ),
                            color = Color(0xFF059669),
                            maxLines = 1,
                            overflow = TextOverflow.Clip
                        )
                    }
                }
            }

            // createdAt is treated as milliseconds since the epoch by Date. The formatter instance
            // comes from the caller, so its pattern and time zone are set there and shared by
            // every card that receives it.
            Text(
                text = sdf.format(Date(enquiry.createdAt)),
                fontSize = AppTokens.Type.labelSm,
                color = MaterialTheme.colorScheme.outline
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One shape value is computed once and shared by all action buttons so their corners
            // match.
            val actionShape = enquiryPanelShape(AppShape.chip, 8.dp)
            // Button widths are split by weight after the 6dp gaps. With all three buttons the
            // shares are 1, 0.85 and 1.3 out of 3.15, about 32%, 27% and 41%. Once converted, only
            // two remain, at roughly 54% and 46%.
            Button(
                onClick = { onOpenChat(enquiry.phone, enquiry.name) },
                modifier = Modifier.weight(1f).height(AppTokens.Button.height),
                shape = actionShape,
                colors = ButtonDefaults.buttonColors(containerColor = GreenLight),
                contentPadding = AppTokens.Button.contentPaddingUltraCompact
            ) {
                TronIcon(Icons.AutoMirrored.Filled.Chat, null, modifier = Modifier.size(AppTokens.Button.heightSm))
                Spacer(modifier = Modifier.width(4.dp))
                enquiryConsoleText(
                    text = "Chat",
                    style = LocalTextStyle.current.copy(
                        fontSize = fluid(10.5.sp),
                        fontWeight = FontWeight.Bold,
                        lineHeight = 14.sp
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Clip
                )
            }

            // The call action receives only the phone string, unlike chat, which also gets the
            // name.
            OutlinedButton(
                onClick = { onDirectCall(enquiry.phone) },
                modifier = Modifier.weight(0.85f).height(AppTokens.Button.height),
                shape = actionShape,
                contentPadding = AppTokens.Button.contentPaddingUltraCompact
            ) {
                TronIcon(Icons.Default.Call, null, modifier = Modifier.size(AppTokens.Button.heightSm))
                Spacer(modifier = Modifier.width(4.dp))
                enquiryConsoleText(
                    text = "Call",
                    style = LocalTextStyle.current.copy(
                        fontSize = AppTokens.Type.micro,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 14.sp
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Clip
                )
            }

            // Converted enquiries lose this button, so the same enquiry cannot be offered for
            // conversion a second time from this card.
            if (!isConverted) {
                // The whole entity is handed to the callback, so the caller decides what to copy
                // into the new lead and how to update the status afterwards.
                Button(
                    onClick = { onConvertToLead(enquiry) },
                    modifier = Modifier.weight(1.3f).height(AppTokens.Button.height),
                    shape = actionShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEA580C)),
                    contentPadding = AppTokens.Button.contentPaddingUltraCompact
                ) {
                    TronIcon(Icons.Default.PersonAdd, null, modifier = Modifier.size(AppTokens.Button.heightSm))
                    Spacer(modifier = Modifier.width(4.dp))
                    enquiryConsoleText(
                        text = "Convert to Lead",
                        style = LocalTextStyle.current.copy(
                            fontSize = AppTokens.Type.micro,
                            fontWeight = FontWeight.ExtraBold,
                            lineHeight = 14.sp
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Clip
                    )
                }
            }
        }
    }
}

/**
 * The enquiry's status and source as two small pills; [compact] shrinks them for the console
 * layout, where they stand on a line of their own.
 */
@Composable
private fun EnquiryRowBadges(enquiry: EnquiryEntity, compact: Boolean, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        listOf(enquiry.status, enquiry.source).filter { it.isNotBlank() }.forEach { label ->
            Surface(shape = AppShape.chip, color = MaterialTheme.colorScheme.secondaryContainer) {
                Text(
                    text = label.replace('_', ' '),
                    modifier = Modifier.padding(horizontal = if (compact) 4.dp else 6.dp, vertical = 1.dp),
                    fontSize = if (compact) 8.sp else 9.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    maxLines = 1,
                )
            }
        }
    }
}
