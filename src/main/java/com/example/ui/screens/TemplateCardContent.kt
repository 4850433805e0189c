/*
 * Draws a stateless card for one marketing template, with nothing remembered between
 * recompositions, so every value comes from the entity passed in. The top row has a channel chip
 * coloured and labelled by whether the channel is WHATSAPP, a fixed badge, and edit and delete
 * buttons that hand the same entity back to the caller's callbacks. Below come the name, an
 * optional header line, a bordered body preview drawn by a private helper, and an optional footer.
 * Blank header or footer text hides that part of the card entirely.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.MarketingTemplateEntity
import com.example.data.model.TemplateChannel
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.BlueLight
import com.example.ui.theme.GreenLight

/**
 * Shows the template body inside the preview surface. No maxLines or overflow is set, so the full
 * body is laid out however long it is, and the card grows to fit it.
 */
@Composable
private fun TemplateBodyContent(entity: MarketingTemplateEntity) {
    Text(
        text = entity.bodyText,
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppTokens.Spacing.xl, vertical = AppTokens.Spacing.lg),
        fontSize = AppTokens.Type.labelLg,
        color = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Card content for a marketing template: channel chips, edit/delete actions,
 * optional header, body preview and optional footer.
 */
@Composable
fun TemplateCardContent(
    entity: MarketingTemplateEntity,
    onEditTemplate: (MarketingTemplateEntity) -> Unit,
    onDeleteTemplate: (MarketingTemplateEntity) -> Unit
) {
    // The 14.dp padding applies on all four sides, so every child, including the action buttons,
    // sits inset from the card edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp)
    ) {
        // Top Header: Channel Tag and Controls
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Groups the two chips on the left so that SpaceBetween in the parent row pushes the
            // action buttons to the far right.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Channel Type Chip
                Surface(
                    shape = businessPanelShape(AppShape.chip, 8.dp),
                    color = if (entity.channel == TemplateChannel.WHATSAPP) GreenLight.copy(alpha = 0.2f) else BlueLight.copy(alpha = 0.2f)
                ) {
                    // Only WHATSAPP is tested, so every other channel falls into the email branch.
                    // For example, a channel that is not WHATSAPP gets the "HTML Email" label,
                    // blue text and a blue tint at 0.2 alpha.
                    Text(
                        text = if (entity.channel == TemplateChannel.WHATSAPP) "WhatsApp Meta Template" else "HTML Email",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        fontSize = AppTokens.Type.labelSm,
                        fontWeight = FontWeight.ExtraBold,
                        color = if (entity.channel == TemplateChannel.WHATSAPP) MaterialTheme.colorScheme.onSurface else BlueLight
                    )
                }
                
                // Keeps the channel chip and the badge 6.dp apart.
                Spacer(modifier = Modifier.width(6.dp))
                
                // Setup label as text badge
                Surface(
                    shape = businessPanelShape(AppShape.chip, 8.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, businessConsoleEdge(MaterialTheme.colorScheme.outlineVariant))
                ) {
                    // This label is constant and shows for every channel, including the email
                    // branch.
                    Text(
                        text = "Meta Verified Format",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        fontSize = AppTokens.Type.labelSm,
                        fontWeight = FontWeight.Medium,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }
            
            // Edit/Delete Action Controls
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Each button is fixed at 48.dp, the usual Material minimum touch target, while
                // the icon inside uses the smaller token size.
                IconButton(onClick = { onEditTemplate(entity) }, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Default.Edit, contentDescription = "Edit", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(AppTokens.Icon.md))
                }
                // The gap sits between two 48.dp hit areas, so the visible icons end up further
                // apart than 4.dp.
                Spacer(Modifier.width(4.dp))
                // The click calls onDeleteTemplate straight away with the same entity, and no
                // confirmation step happens in this composable.
                IconButton(onClick = { onDeleteTemplate(entity) }, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(AppTokens.Icon.md))
                }
            }
        }

        // Separates the top row from the template name.
        Spacer(Modifier.height(6.dp))

        // Template Name Title
        Text(
            text = entity.displayName,
            fontSize = AppTokens.Type.bodyMd,
            fontWeight = FontWeight.Bold
        )

        // Platform header display
        if (entity.headerContent.isNotBlank()) {
            // The header shows only when headerContent is not blank, so text made only of
            // whitespace is hidden just like empty text.
            Text(
                text = "HEADER: ${entity.headerContent}",
                color = MaterialTheme.colorScheme.primary,
                fontSize = AppTokens.Type.labelMd,
                fontWeight = FontWeight.Bold
            )
        }

        // This spacer is drawn even when the header is hidden, so the gap above the preview is
        // always 4.dp.
        Spacer(Modifier.height(4.dp))

        // Body preview container
        val shapeInner = businessPanelShape(AppShape.chip, 8.dp)
        // Reuses the chip shape and the same edge border as the badge, so the preview and the
        // badge match.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shapeInner,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, businessConsoleEdge(MaterialTheme.colorScheme.outlineVariant))
        ) {
            TemplateBodyContent(entity)
        }

        // The spacer sits inside the check, so no extra gap is left below the preview when the
        // footer is blank.
        if (entity.footerText.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            // The footer uses a literal 10.5.sp size instead of a type token.
            Text(
                text = "Footer: ${entity.footerText}",
                color = MaterialTheme.colorScheme.outline,
                fontSize = 10.5.sp
            )
        }
    }
}
