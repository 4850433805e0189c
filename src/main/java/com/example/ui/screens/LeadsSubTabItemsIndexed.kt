/*
 * Draws one lead as a card inside a lazy list. Compose calls invoke with an item scope and an
 * index, and the instance supplies the shared contact list and every callback. The contact's
 * display stage, card id and phone label come from CrmPipelineBoard and are cached with remember,
 * keyed on the contact fields each one reads. The card has three rows: a header with name, phone,
 * stage badge and edit and delete buttons; a row of id, raw status and save-state chips; and a row
 * of stage chips with quote, chat and call shortcuts. Every tap goes to a constructor callback,
 * and the stage, quote, chat and call chips also show a short toast afterwards.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Message
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.BlueLight
import com.example.ui.theme.CrmBlue
import com.example.ui.theme.DangerDark
import com.example.ui.theme.fluid
import com.example.ui.theme.GreenDark
import com.example.ui.theme.VideoActionOrange
import com.example.ui.theme.VideoActionPurple
import com.example.util.ContactLookupHelper
import com.example.util.CrmPipelineBoard
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.example.util.PhoneNumberNormalizer

/**
 * The list and callbacks are held once so that a single instance can serve every index. The card
 * keeps no state of its own: it only draws the contact and forwards taps, and the callbacks decide
 * what each action does.
 */
class LeadsSubTabItemsIndexed(
  private val items: List<BusinessContactEntity>,
  private val onCallerClick: (String, String) -> Unit,
  private val haptic: HapticFeedback,
  private val onEditContact: (BusinessContactEntity) -> Unit,
  private val onDeleteLead: (BusinessContactEntity) -> Unit,
  private val onUpdateLeadStatus: (BusinessContactEntity, String) -> Unit,
  private val context: Context,
  private val onOpenSendQuotation: (BusinessContactEntity) -> Unit,
  private val onOpenChat: (String, String) -> Unit,
  private val onDirectCall: (String) -> Unit,
) {
  @OptIn(ExperimentalLayoutApi::class)
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val contact = items[index]
    // The stage is recomputed only when leadStatus or isLead changes, so recompositions caused by
    // other fields reuse the cached string.
    val stage = remember(contact.leadStatus, contact.isLead) {
      CrmPipelineBoard.displayStage(contact.leadStatus, contact.isLead)
    }
    // Only the three listed stage strings get their own colour, and any other value falls to
    // BlueLight. Example: stage "HOT" draws its badge text in orange on an orange background at 14
    // percent alpha.
    val stageColor = when (stage) {
      "PROPOSAL" -> VideoActionPurple
      "HOT" -> VideoActionOrange
      "QUALIFIED" -> CrmBlue
      else -> BlueLight
    }
    // The id is built with the "LEAD" prefix, and QuotationStableIdLabel calls the same builder
    // with "QUOT" and the quotation number, so lead and quote ids share one scheme. It stays
    // cached until phone, crmUniqueId or name changes.
    val stableId = remember(
        contact.phone,
        contact.crmUniqueId,
        contact.name,
      ) {
      CrmPipelineBoard.stableCardId(
        "LEAD",
        contact.phone,
        contact.crmUniqueId,
        contact.name,
      )
    }
    // The only key is phone, because both the raw number and its formatted display form are
    // derived from it.
    val phoneLabel = remember(contact.phone) {
      CrmPipelineBoard.phoneLabel(contact.phone, PhoneNumberNormalizer.formatDisplay(contact.phone))
    }
    val textStyle = LocalTextStyle.current
    val nameFontSize = 13.5.sp.fluid()
    // The bold name style is derived from the ambient text style. Both that style and the scaled
    // size are keys, so a theme change or a scaling change rebuilds it.
    val nameStyle = remember(textStyle, nameFontSize) {
      textStyle.copy(fontSize = nameFontSize, fontWeight = FontWeight.Bold)
    }
    // In the Tron theme the card is transparent and has no border. Otherwise it uses the surface
    // colour with a 1dp edge of translucent BlueLight passed through pipelineConsoleEdge.
    Card(
      modifier = Modifier.fillMaxWidth(),
      shape = pipelinePanelShape(AppShape.button, 10.dp),
      colors = CardDefaults.cardColors(
        containerColor = if (WhoCallerThemeStyle.isTron()) Color.Transparent else MaterialTheme.colorScheme.surface
    ),
      border = if (WhoCallerThemeStyle.isTron()) null else BorderStroke(
      1.dp,
      pipelineConsoleEdge(BlueLight.copy(alpha = 0.35f))
    ),
      content = {
        Column(modifier = Modifier.clickable {
            // The whole card body is clickable, but the edit, delete and chip controls inside have
            // their own click handlers, which take their taps instead of this one. A plain tap
            // here plays the long-press haptic pattern before handing over phone and name.
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onCallerClick(contact.phone, contact.name)
          }.padding(horizontal = 12.dp, vertical = 10.dp)
        , content = {
          FlowRow(modifier = Modifier.fillMaxWidth(), content = {
            Text(text = contact.name.trim(), modifier = Modifier.weight(
            1F,
          ), color = MaterialTheme.colorScheme.onSurface, style = nameStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(text = phoneLabel.trim(), modifier = Modifier.padding(horizontal = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Box(modifier = Modifier.clip(RoundedCornerShape(
            50.dp,
          )).background(stageColor.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp), content = {
              Text(text = pipelineStageLabel(stage), color = stageColor, fontSize = 9.5.sp, fontWeight = FontWeight.Black)
          })
            IconButton(onClick = {
              onEditContact(contact)
            }, content = { Icon(Icons.Default.Edit, "Edit Lead", modifier = Modifier.size(16.dp),
              tint = MaterialTheme.colorScheme.onSurfaceVariant) })
            IconButton(onClick = {
              onDeleteLead(contact)
            }, content = { Icon(Icons.Default.Delete, "Delete Lead", modifier = Modifier.size(16.dp),
              tint = MaterialTheme.colorScheme.error) })
          })
          FlowRow(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), content = {
            Box(modifier = Modifier.clip(RoundedCornerShape(
            50.dp,
          )).background(DangerDark.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp), content = {
              Text(text = stableId.trim(), color = DangerDark, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
          })
            Box(modifier = Modifier.clip(RoundedCornerShape(50.dp)).background(BlueLight.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 2.dp), content = {
              Text(text = contact.leadStatus.trim(), color = BlueLight, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            })
            ContactSaveStatusChip(contact = contact, modifier = Modifier.padding(horizontal = 6.dp))
          })
          FlowRow(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
          , content = {
            MiniActionChipList.forEach{ status ->
                val label = pipelineStageLabel(status)
                // The chip is compared with the displayed stage rather than raw leadStatus, so the
                // highlighted chip always matches the badge. If stage equals none of the list
                // entries, no chip is highlighted.
                val isSelected = stage == status
                // A selected chip is filled with BlueLight and uses onPrimary text. The others are
                // transparent with an outline border, and every chip keeps the same 6dp shape so
                // that the row does not shift.
                Row(modifier = Modifier.clip(RoundedCornerShape(6.dp))
                .background(if (isSelected) BlueLight else Color.Transparent)
                .border(
                  width = 0.5.dp,
                  color = if (isSelected) BlueLight else MaterialTheme.colorScheme.outline,
                  shape = RoundedCornerShape(6.dp),
                )
                .clickable {
                  // The status change is only handed to the callback. The highlight moves once an
                  // updated contact arrives in items and the remembered stage is recomputed from
                  // its new fields.
                  onUpdateLeadStatus(contact, status)
                  // The toast appears as soon as the callback returns, whether or not the update
                  // was stored, and it names the label of the tapped chip.
                  android.widget.Toast.makeText(context, "Moved to $label", android.widget.Toast.LENGTH_SHORT).show()
                }.padding(horizontal = 5.dp, vertical = 1.5.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text = label, color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface, fontSize = 8.5.sp.fluid(), fontWeight = FontWeight.Bold)
            }
            }
            Spacer(Modifier.width(4.dp))
            Box(contentAlignment = Alignment.Center, modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(BlueLight).clickable{ onOpenSendQuotation(contact)
              // Quote conversion receives the whole contact, and the toast names the contact so
              // the user sees which lead is being converted.
              android.widget.Toast.makeText(context, "Opening Quotation Workspace for ${contact.name}", android.widget.Toast.LENGTH_SHORT).show() }.padding(horizontal = 4.5.dp, vertical = 1.5.dp)
            ) {
              Text(text = "Convert to Quote", color = MaterialTheme.colorScheme.onPrimary, fontSize = 8.5.sp.fluid(), fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(4.dp))
            Box(contentAlignment = Alignment.Center, modifier = Modifier.clip(RoundedCornerShape(
                6.dp,
              )).background(GreenDark).clickable {
                  // The chat opens with the same phone and name pair that a tap on the card body
                  // passes to onCallerClick.
                  onOpenChat(contact.phone, contact.name)
                  android.widget.Toast.makeText(context, "Opening WhatsApp Bus Chat Stream...", android.widget.Toast.LENGTH_SHORT).show()
            }.padding(horizontal = 5.5.dp, vertical = 1.5.dp)
            ) {
              Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the text next to it already names
                // the action.
                Icon(Icons.Default.Message, null, modifier = Modifier.size(8.dp), tint = MaterialTheme.colorScheme.onPrimary)
                Spacer(Modifier.width(2.dp))
                Text("WhatsApp", color = MaterialTheme.colorScheme.onPrimary, fontSize = 8.5.sp.fluid(), fontWeight = FontWeight.Bold)
            }
            }
            Spacer(Modifier.width(4.dp))
            Box(contentAlignment = Alignment.Center, modifier = Modifier.clip(RoundedCornerShape(
                6.dp,
              )).background(BlueLight).clickable {
                  // The direct call receives the raw phone rather than the formatted label shown
                  // in the header.
                  onDirectCall(contact.phone)
                  android.widget.Toast.makeText(context, "Initiating direct call...", android.widget.Toast.LENGTH_SHORT).show()
            }.padding(horizontal = 5.5.dp, vertical = 1.5.dp)
            ) {
              Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Call, null, modifier = Modifier.size(9.dp), tint = MaterialTheme.colorScheme.onPrimary)
                Spacer(Modifier.width(2.dp))
                Text("Call", color = MaterialTheme.colorScheme.onPrimary, fontSize = 8.5.sp.fluid(), fontWeight = FontWeight.Bold)
            }
            }
          })
        })
      },
    )
  }
}

/** The stages a lead can be moved to from its card, in pipeline order. */
private val MiniActionChipList: List<String> = CrmPipelineBoard.LEAD_STAGES.toList() + "HOT"

/** A stage constant as the cards show it, e.g. QUOTATION_SENT → "Quotation Sent". */
internal fun pipelineStageLabel(stage: String): String =
    stage.split('_').filter { it.isNotBlank() }
        .joinToString(" ") { part -> part.lowercase().replaceFirstChar { it.uppercase() } }

/** "Saved" when the lead's number is in the phone's contacts, else "Not saved"; checked off the main thread. */
@Composable
private fun ContactSaveStatusChip(contact: BusinessContactEntity, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val saved by produceState(false, contact.phone) {
        value = ContactLookupHelper.isContactInPhonebookAsync(context, contact.phone)
    }
    val tint = if (saved) GreenDark else MaterialTheme.colorScheme.onSurfaceVariant
    Box(
        modifier = modifier.clip(RoundedCornerShape(50.dp)).background(tint.copy(alpha = 0.12f))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        Text(text = if (saved) "Saved" else "Not saved", color = tint, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }
}
