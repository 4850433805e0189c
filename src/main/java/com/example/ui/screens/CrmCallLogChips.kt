/*
 * Builds the strip of action chips for one call-log entry inside a FlowRow. Each chip is a
 * pill-shaped Surface: a factory such as lookupClick or pinClick builds its click handler, and
 * ChipLabel or a dedicated content composable draws its label. A chip appears only when its show
 * flag is on and, if its callback is nullable, that callback is present, so a caller can hide a
 * chip either way. The lookup and name-suggestion chips also need an unrecognised number. Chips
 * are emitted in a fixed order, and the enclosing FlowRow wraps them onto new lines.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.amberBorder
import com.example.ui.theme.amberFill
import com.example.ui.theme.amberFillSoft
import com.example.ui.theme.AmberLight
import com.example.ui.theme.PinkLight

/**
 * Chips de acciones CRM/IA que se muestran para una entrada del registro de llamadas.
 */
@Composable
internal fun FlowRowScope.CrmCallLogChips(
    crmContact: BusinessContactEntity?,
    displayName: String,
    showLookup: Boolean,
    onLookupClick: ((String, String) -> Unit)?,
    normPhone: String,
    showRatings: Boolean,
    onRateClick: ((String, String, Float) -> Unit)?,
    showComments: Boolean,
    onCommentClick: ((String, String, Float) -> Unit)?,
    showNotes: Boolean,
    contactNotes: String?,
    onNotesClick: (String, String, String) -> Unit,
    onSuggestNameClick: ((String, String) -> Unit)?,
    haptic: HapticFeedback,
    showTags: Boolean,
    onQuickTag: (String, String) -> Unit,
    showQuickActions: Boolean,
    context: Context,
    isLead: Boolean,
    onToggleBlock: ((String, Boolean) -> Unit)?,
    showFilesVault: Boolean,
    onOpenFilesVault: ((String, String) -> Unit)?,
    onScanDocClick: ((String, String) -> Unit)?,
    showGoogleMeet: Boolean,
    showFollowUp: Boolean,
    onFollowUpClick: ((String, String) -> Unit)?,
    showFavorites: Boolean,
    onToggleFavorite: ((String, Boolean) -> Unit)?,
    isItemFavorite: Boolean,
    showPins: Boolean,
    onTogglePin: ((String) -> Unit)?,
    isItemPinned: Boolean,
) {
    // Offer web lookup only for numbers with no CRM contact whose display name holds nothing but
    // digits, '+', spaces or '-'. For example, "+34 600-123" passes and "Ana" does not. An empty
    // name also passes, because all() is true when there are no characters.
    if (showLookup && displayName.all { it.isDigit() || it == '+' || it == ' ' || it == '-' } && crmContact == null && onLookupClick != null) {
        Surface(
            modifier = Modifier.clickable(onClick = lookupClick(onLookupClick, normPhone, displayName)),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = businessPillFill(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f)),
            border = BorderStroke(0.6.dp, businessPillEdge(MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))),
        ) {
            // Colours come from the primary container pair, so the chip follows the active theme.
            ChipLabel(
                icon = Icons.Default.Language,
                text = "Investigar",
                textColor = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }

    // The rating chip keeps amber styling through amberFillSoft and a fixed yellow edge passed to
    // businessConsoleEdge. The other chips use businessPillEdge instead.
    if (showRatings && onRateClick != null) {
        Surface(
            modifier = Modifier.clickable(onClick = rateClick(onRateClick, normPhone, displayName)),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = amberFillSoft(),
            border = BorderStroke(0.6.dp, businessConsoleEdge(Color(0xFFFFD54F))),
        ) {
            // AmberLight is a fixed colour, so this label does not change with the theme.
            ChipLabel(
                icon = Icons.Default.Star,
                text = "Calificar",
                textColor = AmberLight,
            )
        }
    }

    // The comment chip shows when either the comment or the rating callback exists. commentClick
    // receives both, and either may be null. So the chip still appears when only onRateClick is
    // provided.
    if (showComments && (onCommentClick != null || onRateClick != null)) {
        Surface(
            modifier = Modifier.clickable(onClick = commentClick(onCommentClick, onRateClick, normPhone, displayName)),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = businessPillFill(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)),
            border = BorderStroke(0.6.dp, businessPillEdge(MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))),
        ) {
            // The label is fixed whichever of the two callbacks ends up handling the tap.
            ChipLabel(
                icon = Icons.Default.ChatBubbleOutline,
                text = "Comentario IA",
                textColor = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }

    // onNotesClick is non-nullable, so showNotes alone decides this chip. Any non-null
    // contactNotes value, even a blank one, switches fill and border to amber. Null keeps the
    // neutral surfaceVariant look.
    if (showNotes) {
        // The current notes, possibly null, travel to the handler together with the phone and
        // display name.
        Surface(
            modifier = Modifier.clickable(
                onClick = notesClick(
                    onNotesClick,
                    normPhone,
                    displayName,
                    contactNotes,
                ),
            ),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = businessPillFill(
                if (contactNotes != null) amberFill()
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
            ),
            border = BorderStroke(
                0.6.dp,
                businessPillEdge(
                    if (contactNotes != null) amberBorder().copy(alpha = 0.6f)
                    else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                ),
            ),
        ) {
            // notesChipContent also receives the notes, so the label can reflect whether notes
            // exist.
            notesChipContent(contactNotes)
        }
    }

    // This chip repeats the unknown-number test from the lookup chip but has no show flag. Only a
    // null onSuggestNameClick or a known contact hides it.
    if (onSuggestNameClick != null && crmContact == null && displayName.all { it.isDigit() || it == '+' || it == ' ' || it == '-' }) {
        Surface(
            modifier = Modifier.clickable(
                onClick = suggestNameClick(
                    haptic,
                    onSuggestNameClick,
                    normPhone,
                    displayName,
                ),
            ),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = businessPillFill(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f)),
            border = BorderStroke(0.6.dp, businessPillEdge(MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))),
        ) {
            // Same primary-container colours as the lookup chip, at a lower fill alpha of 0.6
            // instead of 0.9.
            ChipLabel(
                icon = Icons.Default.AutoAwesome,
                text = "Buscar nombre IA",
                textColor = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }

    // onQuickTag is non-nullable, so showTags alone gates this chip. crmContact is passed to the
    // handler even when it is null for an unknown number.
    if (showTags) {
        Surface(
            modifier = Modifier.clickable(onClick = quickTagClick(onQuickTag, normPhone, crmContact)),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = businessPillFill(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)),
            border = BorderStroke(0.6.dp, businessPillEdge(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))),
        ) {
            // tagsChipContent gets the contact, possibly null, to draw the tag label.
            tagsChipContent(crmContact)
        }
    }

    // The quick-actions chip and the block chip share this flag. With showQuickActions off,
    // neither appears, even when onToggleBlock is set.
    if (showQuickActions) {
        Surface(
            modifier = Modifier.clickable(
                onClick = quickActionsClick(
                    haptic,
                    context,
                    displayName,
                    normPhone,
                    crmContact,
                    isLead,
                ),
            ),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = businessPillFill(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
            border = BorderStroke(0.6.dp, businessPillEdge(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))),
        ) {
            // The label comes from quickActionsChipContent, which takes no arguments, so it is the
            // same for every entry.
            quickActionsChipContent()
        }
        // No current blocked state reaches this chip. The handler gets only the haptic, the
        // callback, the phone and the context, and the label stays constant.
        if (onToggleBlock != null) {
            Surface(
                modifier = Modifier.clickable(
                    onClick = toggleBlockClick(
                        haptic,
                        onToggleBlock,
                        normPhone,
                        context,
                    ),
                ),
                shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
                color = businessPillFill(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
                border = BorderStroke(0.6.dp, businessPillEdge(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))),
            ) {
                // The label uses onSurfaceVariant, matching the neutral fill and border above.
                ChipLabel(
                    icon = Icons.Default.Block,
                    text = "Bloquear",
                    textColor = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The files chip and the scan chip both depend on showFilesVault, but each is hidden on its
    // own when its callback is null.
    if (showFilesVault && onOpenFilesVault != null) {
        Surface(
            modifier = Modifier.clickable(onClick = filesVaultClick(haptic, onOpenFilesVault, normPhone, displayName)),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = businessPillFill(MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.7f)),
            border = BorderStroke(0.6.dp, businessPillEdge(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.5f))),
        ) {
            ChipLabel(
                icon = Icons.Default.Folder,
                text = "Archivos y Multimedia",
                textColor = MaterialTheme.colorScheme.onTertiaryContainer,
            )
        }
    }

    // The OCR scan chip uses one fixed blue for fill, border and text, at alphas of 0.15, 0.5 and
    // 1. So its look does not follow the theme.
    if (showFilesVault && onScanDocClick != null) {
        Surface(
            modifier = Modifier.clickable(onClick = scanDocClick(haptic, onScanDocClick, normPhone, displayName)),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = businessPillFill(Color(0xFF0284C7).copy(alpha = 0.15f)),
            border = BorderStroke(0.6.dp, businessPillEdge(Color(0xFF0284C7).copy(alpha = 0.5f))),
        ) {
            ChipLabel(
                icon = Icons.Default.DocumentScanner,
                text = "Escanear Doc (OCR)",
                textColor = Color(0xFF0284C7),
            )
        }
    }

    // The Meet chip needs only its flag. Its handler gets the context and the display name but not
    // the normalised phone.
    if (showGoogleMeet) {
        Surface(
            modifier = Modifier.clickable(onClick = meetClick(haptic, context, displayName)),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = businessPillFill(Color(0xFF00796B).copy(alpha = 0.15f)),
            border = BorderStroke(0.6.dp, businessPillEdge(Color(0xFF00796B).copy(alpha = 0.5f))),
        ) {
            // A fixed teal is used for the text, matching the 0.15 fill and 0.5 border made from
            // the same colour.
            ChipLabel(
                icon = Icons.Default.VideoCall,
                text = "Conciliar con Meet",
                textColor = Color(0xFF00796B),
            )
        }
    }

    // Unlike the other pills, the fill here is AmberLight at alpha 0.15, passed directly rather
    // than through businessPillFill. The border uses businessConsoleEdge, as the rating chip does.
    if (showFollowUp && onFollowUpClick != null) {
        Surface(
            modifier = Modifier.clickable(onClick = followUpClick(haptic, onFollowUpClick, normPhone, displayName)),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = AmberLight.copy(alpha = 0.15f),
            border = BorderStroke(0.6.dp, businessConsoleEdge(AmberLight.copy(alpha = 0.5f))),
        ) {
            ChipLabel(
                icon = Icons.Default.CalendarMonth,
                text = "Agendar Seguimiento",
                textColor = AmberLight,
            )
        }
    }

    // The favourite chip passes the current isItemFavorite to the handler, along with the phone.
    // The same value switches between pink and neutral styling.
    if (showFavorites && onToggleFavorite != null) {
        Surface(
            modifier = Modifier.clickable(onClick = favoriteClick(haptic, onToggleFavorite, normPhone, isItemFavorite)),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = businessPillFill(
                if (isItemFavorite) PinkLight.copy(alpha = 0.18f)
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
            ),
            border = BorderStroke(
                0.6.dp,
                businessPillEdge(
                    if (isItemFavorite) PinkLight.copy(alpha = 0.6f)
                    else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
                ),
            ),
        ) {
            // favoriteChipContent draws the label from the same favourite state that picked the
            // colours.
            favoriteChipContent(isItemFavorite)
        }
    }

    // isItemPinned affects only styling and content here. pinClick receives just the haptic, the
    // callback and the phone.
    if (showPins && onTogglePin != null) {
        Surface(
            modifier = Modifier.clickable(onClick = pinClick(haptic, onTogglePin, normPhone)),
            shape = businessPanelShape(AppShape.pill, cornerRadius = 6.dp),
            color = businessPillFill(
                if (isItemPinned) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.85f)
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
            ),
            border = BorderStroke(
                0.6.dp,
                businessPillEdge(
                    if (isItemPinned) MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
                    else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
                ),
            ),
        ) {
            // The pinned state picks the label drawn by pinChipContent, just as it picks the
            // primary-container or neutral colours.
            pinChipContent(isItemPinned)
        }
    }
}

/** Icono y texto de un chip de acción. */
@Composable
private fun ChipLabel(
    icon: ImageVector,
    text: String,
    textColor: Color,
) {
    // The padding gives every chip drawn with this helper the same height and inner spacing, so
    // chips line up in the FlowRow.
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the text beside the icon already carries the meaning
        // for accessibility. The 14 dp icon shares textColor so the pair reads as one label.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = textColor,
            modifier = Modifier.size(14.dp),
        )
        // A fixed 4 dp gap separates the icon from the text.
        Spacer(Modifier.width(4.dp))
        // labelSmall keeps the text compact so several chips fit on one FlowRow line before
        // wrapping.
        Text(
            text = text,
            color = textColor,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
