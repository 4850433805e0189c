/*
 * Renders one call-log row as a themed card. For the item at the given index, invoke normalizes
 * the phone and looks up the matching business contact. It then works out the lead, missed,
 * pinned, favorite and matched-enquiry flags, plus an avatar color and initials, and passes these
 * with every callback and feature toggle to CrmCallLogCardContent. The class keeps the list,
 * lookup sets and callbacks so that one instance can serve each lazy-list index. The card's
 * container color, border and elevation depend on the tron theme and on the missed and lead state.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.PinkLight
import com.example.ui.theme.TronSurface
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.CallerAvatarHelper
import com.example.util.FavoriteState
import com.example.util.PhoneNumberNormalizer
import java.text.SimpleDateFormat
import java.util.HashSet

/**
 * invoke only reads the captured list, maps, sets and callbacks; it never changes them, and every
 * callback is passed on untouched.
 */
private class CrmCallLogItemContent(
    private val items: List<CallLogEntity>,
    private val contactMap: Map<String, BusinessContactEntity>,
    private val enquiryPhoneSet: HashSet<String>,
    private val pinnedPhones: Set<String>,
    private val favoriteKeys: Set<String>,
    private val onNotesClick: (CallLogEntity, String, String) -> Unit,
    private val showWhatsApp: Boolean,
    private val onCallerClick: (CallLogEntity, Boolean) -> Unit,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val sdf: SimpleDateFormat,
    private val onOpenEditContact: (BusinessContactEntity, String) -> Unit,
    private val showLookup: Boolean,
    private val onLookupClick: (CallLogEntity, Boolean) -> Unit,
    private val showRatings: Boolean,
    private val onRateClick: (CallLogEntity, Boolean, BusinessContactEntity?) -> Unit,
    private val showComments: Boolean,
    private val onCommentClick: (CallLogEntity, Boolean, BusinessContactEntity?) -> Unit,
    private val showNotes: Boolean,
    private val onSuggestNameClick: (CallLogEntity, BusinessContactEntity?) -> Unit,
    private val showTags: Boolean,
    private val onQuickTag: (String, String) -> Unit,
    private val showQuickActions: Boolean,
    private val onToggleBlock: (String, Boolean) -> Unit,
    private val showFilesVault: Boolean,
    private val onOpenFilesVault: (String, String) -> Unit,
    private val onScanDocClick: (CallLogEntity, String) -> Unit,
    private val showGoogleMeet: Boolean,
    private val showFollowUp: Boolean,
    private val onFollowUpClick: (CallLogEntity, BusinessContactEntity?) -> Unit,
    private val showFavorites: Boolean,
    private val onToggleFavorite: (String, String) -> Unit,
    private val showPins: Boolean,
    private val onTogglePin: (String) -> Unit,
    private val onDirectCall: (String) -> Unit,
    private val onAddEnquiry: (CallLogEntity, BusinessContactEntity?) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or this lookup throws IndexOutOfBoundsException.
        val call = items[index]
        // The remember is keyed on the raw phone, so normalization runs again only when the call
        // shown in this slot has a different number.
        val normalizedPhone = remember(call.phone) { PhoneNumberNormalizer.normalize(call.phone) }
        // contactMap is looked up by the normalized phone only. A missing entry gives a null
        // contact, which makes isLead false and leaves the row on the call log's own data.
        val contact = contactMap[normalizedPhone]
        val isLead = contact?.isLead == true
        // Both the normalized and the raw number are checked, so an entry stored in either form
        // still matches.
        val isMatchedEnquiry = enquiryPhoneSet.contains(normalizedPhone) || enquiryPhoneSet.contains(call.phone)
        val isMissed = call.callType == CallType.MISSED
        // A blank contact name falls back to the call log's caller name.
        val displayName = contact?.name?.takeIf { it.isNotBlank() } ?: call.callerName
        // Pins are matched the same way as enquiries, on either the normalized or the raw number.
        val isPinned = pinnedPhones.contains(normalizedPhone) || pinnedPhones.contains(call.phone)
        // Favorites are looked up through FavoriteState with the raw phone, not the normalized
        // one.
        val isFavorite = FavoriteState.isFavorite(call.phone, favoriteKeys)

        // The order of the branches matters. A missed spam call gets PinkLight because the missed
        // check comes first, and only an answered spam call falls through to the error color.
        val avatarColor = when {
            isMissed -> PinkLight
            // Non-spam calls get a color chosen by CallerAvatarHelper from displayName, so the
            // contact-name fallback also decides the color.
            !call.isSpam -> CallerAvatarHelper.getAvatarColor(displayName)
            else -> MaterialTheme.colorScheme.error
        }
        // Initials also come from displayName, so a blank contact name gives the caller name's
        // initials.
        val initials = CallerAvatarHelper.getInitials(displayName)

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .tronRadiantPlate(radius = 16.dp, fillColor = TronSurface.copy(alpha = 0.88f))
                .padding(vertical = 2.dp),
            shape = businessPanelShape(AppShape.card, 16.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (WhoCallerThemeStyle.isTron()) Color.Transparent else MaterialTheme.colorScheme.surface
            ),
            border = when {
                // The tron theme comes before every other case, so missed and lead rows get no
                // border under it.
                WhoCallerThemeStyle.isTron() -> null
                // A missed call beats lead status: a missed call from a lead gets the pink 1.5dp
                // edge, not the primary one.
                isMissed -> androidx.compose.foundation.BorderStroke(
                    1.5.dp,
                    businessConsoleEdge(PinkLight.copy(alpha = 0.8f))
                )
                isLead -> androidx.compose.foundation.BorderStroke(
                    1.5.dp,
                    businessConsoleEdge(MaterialTheme.colorScheme.primary)
                )
                else -> androidx.compose.foundation.BorderStroke(
                    1.dp,
                    businessConsoleEdge(MaterialTheme.colorScheme.outlineVariant)
                )
            },
            elevation = CardDefaults.cardElevation(defaultElevation = if (WhoCallerThemeStyle.isTron()) 0.dp else {
                // Outside the tron theme, missed rows sit higher at 2dp and all others at 1dp;
                // under tron, elevation is 0dp.
                if (isMissed) 2.dp else 1.dp
            })
        ) {
            // Every derived value is computed once above and handed over here, so the card content
            // does not repeat the lookups.
            CrmCallLogCardContent(
                contact = contact,
                onNotesClick = onNotesClick,
                normalizedPhone = normalizedPhone,
                displayName = displayName,
                showWhatsApp = showWhatsApp,
                isMissed = isMissed,
                call = call,
                avatarColor = avatarColor,
                onCallerClick = onCallerClick,
                haptic = haptic,
                context = context,
                initials = initials,
                isPinned = isPinned,
                isMatchedEnquiry = isMatchedEnquiry,
                isFavorite = isFavorite,
                sdf = sdf,
                onOpenEditContact = onOpenEditContact,
                showLookup = showLookup,
                onLookupClick = onLookupClick,
                showRatings = showRatings,
                onRateClick = onRateClick,
                showComments = showComments,
                onCommentClick = onCommentClick,
                showNotes = showNotes,
                onSuggestNameClick = onSuggestNameClick,
                showTags = showTags,
                onQuickTag = onQuickTag,
                showQuickActions = showQuickActions,
                isLead = isLead,
                onToggleBlock = onToggleBlock,
                showFilesVault = showFilesVault,
                onOpenFilesVault = onOpenFilesVault,
                onScanDocClick = onScanDocClick,
                showGoogleMeet = showGoogleMeet,
                showFollowUp = showFollowUp,
                onFollowUpClick = onFollowUpClick,
                showFavorites = showFavorites,
                onToggleFavorite = onToggleFavorite,
                showPins = showPins,
                onTogglePin = onTogglePin,
                onDirectCall = onDirectCall,
                onAddEnquiry = onAddEnquiry
            )
        }
    }
}
