/*
 * Renders one row of a lazily built call log list for a given index, as a TronCallCard when
 * tronMode is set and as a GroupedCallLogItemCard otherwise. The owning screen builds one instance
 * holding its lists, preferences, callbacks and MutableState holders, and the lazy list calls
 * invoke with each index. Rows share that state: expandedGroupKeys and tronOpenActionKeys record
 * open rows by groupKey, and visibleLogLimit grows the page. The active...Contact slots are not
 * read here; they are handed to the action helpers. Derived values are wrapped in remember with
 * keys, so they are recomputed only when those inputs change.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.ui.components.FavoriteCategoryLogic
import com.example.ui.components.TronCallCard
import com.example.util.CallLogAction
import com.example.util.CallLogActionVisibility
import com.example.util.CallLogNoteOverlay
import com.example.util.CallLogUtils
import com.example.util.ContactActionPreferences
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.RatingUtils
import com.example.util.TagColorHelper
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything a row needs, so the list passes only an index. items is indexed directly, while
 * displayedGroupedLogs and filteredGroupedLogs serve only to decide when to load more rows.
 */
internal class CallLogItemContent(
    private val items: List<GroupedCallLog>,
    private val displayedGroupedLogs: List<GroupedCallLog>,
    private val filteredGroupedLogs: List<GroupedCallLog>,
    private val visibleLogLimit: MutableIntState,
    private val normalizedPinnedSet: HashSet<String>,
    private val tronMode: Boolean,
    private val favoriteCategoryMap: Map<String, String>,
    private val context: Context,
    private val actionPreferences: ContactActionPreferences,
    private val onCallLogClick: (CallLogEntity) -> Unit,
    private val defaultSim: State<String>,
    private val deviceHasSim2: State<Boolean>,
    private val onDirectCallClick: (GroupedCallLog, String, Boolean) -> Unit,
    private val togglePinnedCaller: (GroupedCallLog, Boolean) -> Unit,
    private val requestFavorite: (GroupedCallLog, String, Boolean) -> Unit,
    private val uploadCallerPhoto: (GroupedCallLog) -> Unit,
    private val onToggleBlock: (String, Boolean) -> Unit,
    private val onSaveContactClick: (String, String) -> Unit,
    private val shareLocation: (String, String) -> Unit,
    private val onSmsClick: (String, String) -> Unit,
    private val contactPhotoVersions: ContactPhotoVersions,
    private val messageScope: CoroutineScope,
    private val expandedGroupKeys: MutableState<Set<String>>,
    private val optimisticNotes: MutableState<Map<String, String>>,
    private val ringtoneVersion: MutableIntState,
    private val tronOpenActionKeys: MutableState<Set<String>>,
    private val activeRatingContact: MutableState<GroupedCallLog?>,
    private val onReportSpam: (String, String) -> Unit,
    private val activeLookupContact: MutableState<GroupedCallLog?>,
    private val activeTagContact: MutableState<GroupedCallLog?>,
    private val activeNotesContact: MutableState<GroupedCallLog?>,
    private val activeFilesVaultContact: MutableState<GroupedCallLog?>,
    private val activeCamScannerContact: MutableState<GroupedCallLog?>,
    private val activeRingtonePhone: MutableState<GroupedCallLog?>,
    private val activeFollowUpContact: MutableState<GroupedCallLog?>,
    private val activeEnquiryContact: MutableState<GroupedCallLog?>,
    private val activeSaveContact: MutableState<GroupedCallLog?>,
    private val activeSuggestSpamContact: MutableState<GroupedCallLog?>,
    private val activeQuickMessageContact: MutableState<GroupedCallLog?>,
    private val addressSharePhone: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
    private val chosenCallerPhotos: MutableState<Map<String, String>>,
    private val collapsibleIconsEnabled: State<Boolean>
) {
    // Reads items[index], so index must lie within items. The single branch on tronMode decides
    // which card is emitted, and each branch computes its own values.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
    val log = items[index]
    // Near the end of the displayed list, grow the visible limit while more logs remain.
    if (index >= displayedGroupedLogs.size - 5 && visibleLogLimit.intValue < filteredGroupedLogs.size) {
        // With 30 rows displayed and 120 filtered, indexes 25 to 29 qualify and the limit moves
        // from 30 to 80. Keyed on Unit, the effect fires once while this row stays composed, and
        // each qualifying row launches its own effect.
        LaunchedEffect(Unit) { visibleLogLimit.intValue = maxOf(visibleLogLimit.intValue, displayedGroupedLogs.size + 50) }
    }
    // Expansion is membership of groupKey in a shared set, so it outlives this row leaving
    // composition.
    val isExpanded = expandedGroupKeys.value.contains(log.groupKey)
    // Recomputed only when the group or the pinned set instance changes.
    val isPinned = remember(log.groupKey, normalizedPinnedSet) { isCallLogPinned(log, normalizedPinnedSet) }
    // The note key comes from the latest log's phone and is cached per group.
    val optimisticNoteKey = remember(log.groupKey) { callLogNoteKey(log.latestLog.phone) }
    val callerNotes = log.caller?.notes
    // An optimistic note only counts while it differs from the stored caller note.
    val optimisticNote = remember(log.groupKey, optimisticNotes.value, callerNotes) {
        CallLogNoteOverlay.noteFor(optimisticNotes.value, optimisticNoteKey)?.takeIf { it != log.caller?.notes }
    }
    if (tronMode) {
        // latest and caller are read once and reused by every value below.
        val latest = log.latestLog
        val caller = log.caller
        val haptic = LocalHapticFeedback.current
        val displayPhone = remember(log.groupKey, latest.phone, callLogKey(log.rawPhone)) {
            // latest.phone is kept only when it holds a digit and is not the text Unknown.
            // "Unknown" or a digitless label falls back to log.rawPhone.
            if (latest.phone.any { it.isDigit() } && !latest.phone.equals("Unknown", ignoreCase = true)) latest.phone else log.rawPhone
        }
        // Applies the same test to the chosen phone, so it is false only when the fallback also
        // fails. Besides WhatsApp, it gates copy number and is passed to the extras and the panel.
        val canWhatsApp = displayPhone.any { it.isDigit() } && !displayPhone.equals("Unknown", ignoreCase = true)
        // Uses rawPhone, or canonicalPhone when rawPhone is blank. Passing ringtoneVersion to the
        // lookup lets a bump of that counter reach it.
        val ringtoneKey = remember(log.groupKey, log.rawPhone, log.canonicalPhone) { ringtoneKey(log.rawPhone.ifBlank { log.canonicalPhone }) }
        val hasCustomRingtone = rememberHasCustomRingtone(ringtoneKey, ringtoneVersion.intValue)
        val formattedTime = remember(latest.timestamp) {
            val sdf = java.text.SimpleDateFormat("MMM dd, hh:mm a", java.util.Locale.getDefault())
            // Formatted once per timestamp in the default locale, then uppercased, which affects
            // the month abbreviation and the AM/PM marker.
            sdf.format(java.util.Date(latest.timestamp)).uppercase(java.util.Locale.getDefault())
        }
        val isAboutMissedCall = remember(log.allLogs, latest.callType) {
            // Keyed on the whole group's logs, since the rule looks at all of them and not just
            // the latest.
            CallLogMissedRules.isShoutedAbout(latest, log.allLogs)
        }
        val txtDuration = remember(latest.durationSeconds) {
            // Durations of 1 to 59 seconds show as two digits: 7 gives "07", and 45 gives "45". A
            // duration of 0, or of 60 and over, goes to CallLogUtils.formatDuration.
            if (latest.durationSeconds in 1..59) {
                String.format(java.util.Locale.US, "%02d", latest.durationSeconds)
            } else {
                CallLogUtils.formatDuration(latest.durationSeconds)
            }
        }
        // Optimistic rating from the cache, looked up by phone, then raw key, then canonical phone
        val preReadMutation = remember(latest.phone, callLogKey(log.rawPhone), log.canonicalPhone) {
            FastCacheManager.getOptimisticRating(latest.phone)
                ?: (if (log.rawPhone.isNotBlank()) FastCacheManager.getOptimisticRating(callLogKey(log.rawPhone)) else null)
                ?: (if (log.canonicalPhone.isNotBlank()) FastCacheManager.getOptimisticRating(log.canonicalPhone) else null)
        }
        
        val summary = remember(caller) { RatingUtils.resolveRatingSummary(caller) }
        // Each half of the cached pair overrides on its own: the first is the rating and the
        // second the review count. When no pair is cached, both come from the caller summary.
        val displayRating = preReadMutation?.first ?: summary.rating
        val reviewCount = preReadMutation?.second ?: summary.reviewCount
        // A row counts as blocked if the caller is flagged or the latest call itself was typed
        // BLOCKED.
        val isBlocked = caller?.isBlocked == true || log.latestLog.callType == CallType.BLOCKED

        // One phone string serves as the card phone, the category lookup and the display
        // formatting.
        val canonicalOrRawPhone = log.rawPhone.ifBlank { log.canonicalPhone }
        // The optimistic note wins, otherwise the stored note, otherwise empty.
        val panelNotes = optimisticNote ?: caller?.notes.orEmpty()
        // A blank caller tag falls back to the latest log's tag.
        val panelTag = caller?.tag?.takeIf { it.isNotBlank() } ?: log.latestLog.tag
        // The panel is open while groupKey sits in the shared tronOpenActionKeys set.
        val showPanelActions = tronOpenActionKeys.value.contains(log.groupKey)
        val businessContact = remember(log.latestLog.phone, callLogKey(log.rawPhone)) {
            // Looked up by the latest phone first, then by the raw key.
            FastCacheManager.getBusinessContact(log.latestLog.phone) ?: FastCacheManager.getBusinessContact(callLogKey(log.rawPhone))
        }
        val businessStatusTag = remember(businessContact) { businessStatusTagOf(businessContact) }
        val businessTags = remember(businessContact) {
            // Tags split on commas and semicolons, so "VIP; lead,," yields cleaned VIP and lead
            // with the blanks dropped. A null contact or null tags gives an empty list.
            businessContact?.tags?.split(",", ";")?.map { TagColorHelper.cleanTag(it.trim()) }?.filter { it.isNotBlank() } ?: emptyList()
        }
        val savedCategoryTag = remember(log.rawPhone, log.canonicalPhone, favoriteCategoryMap) {
            FavoriteCategoryLogic.savedCategoryFor(canonicalOrRawPhone, favoriteCategoryMap)
        }
        val missedCallLabels = remember(caller?.tag, latest.tag, log.callLabels, businessStatusTag, businessTags, savedCategoryTag) {
            // A linked set keeps first-insertion order and drops exact duplicates, so
            // caller-derived labels come first.
            val labels = linkedSetOf<String>()
            labels += labelsOfCaller(caller, latest, businessStatusTag, businessTags, log.callLabels)
            // Add the saved favourite category unless a label with the same text is already present.
            if (savedCategoryTag.isNotBlank() && labels.none { it.equals(savedCategoryTag, ignoreCase = true) }) {
                labels += savedCategoryTag
            }
            // Copied to a list so the card receives an ordered snapshot.
            labels.toList()
        }
        val isPhoneBookMember by produceState(false, callLogKey(log.rawPhone)) {
            // The value starts at false and the lookup reruns when the raw key changes, so the
            // card can first render as a non-member before the result arrives.
            phonebookMemberLookup(context, log)
        }
        // Either the caller record or the phonebook lookup is enough to treat the number as a
        // contact.
        val isPhoneBookNumber = caller?.isContact == true || isPhoneBookMember
        val formattedDisplayPhone = remember(log.rawPhone, log.canonicalPhone) {
            // Keyed on both phone fields because canonicalOrRawPhone derives from them.
            PhoneNumberNormalizer.formatDisplay(canonicalOrRawPhone)
        }
        // The Tron card always gets a call count of 1 and a SIM label built from the slot. The
        // missed-call banner is supplied only when TronMissedCallTreatment reports the call type
        // as missed.
        TronCallCard(
            name = log.displayName,
            phone = canonicalOrRawPhone,
            time = formattedTime,
            duration = txtDuration,
            isFirst = index == 0,
            modifier = Modifier.testTag("call_log_item"),
            callType = latest.callType,
            isSpam = latest.isSpam || caller?.isSpam == true,
            isFavorite = log.isFavorite,
            rating = displayRating,
            reviewCount = reviewCount,
            callCount = 1,
            simLabel = "SIM " + latest.simSlot,
            statusText = when (latest.callType) {
                // Only missed and blocked calls get a status line, for example the formatted time
                // followed by " - MISSED". Other types pass null.
                CallType.MISSED -> "$formattedTime - MISSED"
                CallType.BLOCKED -> "$formattedTime - BLOCKED"
                else -> null
            },
            extraContent = {
                TronCallCardExtras(latest, isAboutMissedCall, missedCallLabels, haptic, shareLocation, displayPhone, log, addressSharePhone, canWhatsApp, messageScope, snackbarHostState)
            },
            onClick = { onCallLogClick(latest) },
            onDoubleTap = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onDirectCallClick(log, defaultSim.value, deviceHasSim2.value)
            },
            onWhatsAppClick = if (CallLogActionVisibility.isShown(CallLogAction.WHATSAPP, actionPreferences) && canWhatsApp) {
                // When the preference hides an action or the phone has no usable digits, null is
                // passed instead of a lambda.
                remember(haptic, context, displayPhone) { whatsAppAction(haptic, context, displayPhone) }
            } else null,
            onWhatsAppBusinessClick = if (CallLogActionVisibility.isShown(CallLogAction.WHATSAPP_BUSINESS, actionPreferences) && canWhatsApp) {
                remember(haptic, context, displayPhone) { whatsAppBusinessAction(haptic, context, displayPhone) }
            } else null,
            onCopyNumberClick = if (CallLogActionVisibility.isShown(CallLogAction.COPY_NUMBER, actionPreferences) && canWhatsApp) {
                // Copying the number shares the canWhatsApp digit check and is keyed on the latest
                // log entity.
                remember(haptic, context, latest) { copyPhoneAction(haptic, context, latest) }
            } else null,
            onRateReviewClick = if (CallLogActionVisibility.isShown(CallLogAction.RATE_REVIEW, actionPreferences)) {
                // Keyed on displayRating, so a newly cached optimistic rating rebuilds the action
                // with the current value.
                remember(haptic, latest, log, displayRating) { rateAction(haptic, latest, log, displayRating, activeRatingContact) }
            } else null,
            // Opens or closes the action panel of this entry.
            onExpandClick = {
                tronOpenActionKeys.value = if (showPanelActions) tronOpenActionKeys.value - log.groupKey else tronOpenActionKeys.value + log.groupKey
            },
            isExpandedDetails = showPanelActions,
            panelActions = {
                panelActions(actionPreferences, haptic, log, onReportSpam, latest, panelTag, panelNotes, isPinned, togglePinnedCaller, ringtoneKey, hasCustomRingtone, tronMode, uploadCallerPhoto, displayRating, requestFavorite, isPhoneBookNumber, onSaveContactClick, onSmsClick, canWhatsApp, displayPhone, context, caller, isBlocked, onToggleBlock, onDirectCallClick, activeLookupContact, activeTagContact, activeNotesContact, activeFilesVaultContact, activeCamScannerContact, activeRingtonePhone, activeRatingContact, activeFollowUpContact, activeEnquiryContact, activeSaveContact, activeSuggestSpamContact, activeQuickMessageContact, deviceHasSim2, defaultSim)
            },
            missedCallBanner = if (TronMissedCallTreatment.isMissed(latest.callType)) {
                { MissedCallBanner(isAboutMissedCall) }
            } else null,
            canonicalPhone = formattedDisplayPhone
        )
    } else {
        // Reading .value here makes this row recompose when the default SIM or SIM2 availability
        // changes.
        val currentMainSim = defaultSim.value
        val hasSim2 = deviceHasSim2.value

        // The photo key follows the same raw-else-canonical choice as the ringtone key.
        val clsDetailPhoto = chosenCallerPhotos.value[callPhotoKey(log.rawPhone.ifBlank { log.canonicalPhone })]

        // Delegated read of the State, so a change of the setting recomposes this row.
        val collapsibleIcons by collapsibleIconsEnabled
        // Read here and passed on as a plain Int, so a ringtone change recomposes the card.
        val ringtoneRev = ringtoneVersion.intValue
        // Passes the negation of isPinned as captured when the lambda was built. The lambda is
        // rebuilt when togglePinnedCaller, log or isPinned changes.
        val onTogglePin = remember(togglePinnedCaller, log, isPinned) {
            { togglePinnedCaller(log, !isPinned) }
        }
        // Targets canonicalPhone, or rawDisplay when that is blank, and asks for the opposite of
        // the current favourite flag.
        val onRequestFavorite = remember(log, requestFavorite) {
            { requestFavorite(log, log.canonicalPhone.ifBlank { log.rawDisplay }, !log.isFavorite) }
        }
        val onUploadPhoto = remember(uploadCallerPhoto, log) { { uploadCallerPhoto(log) } }
        // Built once for the row, with no keys; only the holder is captured, so the lambda stays
        // valid as its value changes.
        val onFollowUp = remember { followUpAction(activeFollowUpContact) }
        val onEnquiry = remember { enquiryAction(activeEnquiryContact) }
        // Keyed on isExpanded, so the toggle always acts on the current expansion state.
        val onExpand = remember(isExpanded, log) {
            expandAction(isExpanded, log, expandedGroupKeys)
        }
        // The click helpers capture log, so they are rebuilt when the row's group object changes.
        val onCallClick = remember(onCallLogClick, log) { callLogClickAction(onCallLogClick, log) }
        val onCallerLookup = remember(log) { lookupAction(log, activeLookupContact) }
        val onRatingClick = remember { ratingAction(activeRatingContact) }
        val onRatingDetailClick = remember { ratingDetailAction(activeRatingContact) }
        val onNotesDetailClick = remember { notesAction(activeNotesContact) }
        val onTagClick = remember { tagAction(activeTagContact) }
        val onSuggestSpam = remember { suggestSpamAction(activeSuggestSpamContact) }
        // Rebuilt only when onSaveContactClick changes; the save slot itself is a stable holder.
        val onSaveContact = remember(onSaveContactClick) { saveContactAction(onSaveContactClick, activeSaveContact) }
        val onOpenFilesVault = remember { filesVaultAction(activeFilesVaultContact) }
        val onOpenCamScanner = remember { camScannerAction(activeCamScannerContact) }
        val onOpenQuickMessage = remember { quickMessageAction(activeQuickMessageContact) }
        // Rebuilt when the shareLocation callback changes.
        val onLocationClick = remember(shareLocation) { shareLocationAction(shareLocation) }
        val onOpenRingtonePhone = remember { ringtonePhoneAction(activeRingtonePhone) }
        // Both WhatsApp slots of the grouped card are built from onDirectCallClick for this log.
        val onWhatsAppClick = remember(onDirectCallClick, log) { directCallClickAction(onDirectCallClick, log) }
        val onWhatsAppBusinessClick = remember(onDirectCallClick, log) { directCallAction2(onDirectCallClick, log) }
        // The message action wraps onSmsClick for this log.
        val onMessageClick = remember(onSmsClick, log) { smsAction(onSmsClick, log) }
        val onAddressShareRequest = remember { addressShareAction(addressSharePhone) }
        // Built from messageScope and snackbarHostState and handed to the card as onSnackbark.
        val snackbarCoroutineScope = remember(messageScope) { messageAction(messageScope, snackbarHostState) }
        // Every callback is precomputed and remembered above, so recomposing the card does not
        // create new lambdas unless their keys changed.
        GroupedCallLogItemCard(
            log=log,
            isExpanded=isExpanded,
            isPinned=isPinned,
            onTogglePin=onTogglePin,
            isFavorite=log.isFavorite,
            onRequestFavorite=onRequestFavorite,
            defaultSim=currentMainSim,
            hasSim2=hasSim2,
            collapsibleToggle=collapsibleIcons,
            actionPreferences=actionPreferences,
            optimisticNote=optimisticNote,
            chosenCallerPhoto=clsDetailPhoto,
            onUploadPhoto=onUploadPhoto,
            onFollowUpClick=onFollowUp,
            onEnquiry=onEnquiry,
            onExpandClick=onExpand,
            onCallClick=onCallClick,
            onCallerLookup=onCallerLookup,
            onRatingClick=onRatingClick,
            onRatingDetailClick=onRatingDetailClick,
            onNotesDetailClick=onNotesDetailClick,
            onTagClick=onTagClick,
            onBlockClick=onToggleBlock,
            onSuggestSpamClick=onSuggestSpam,
            onSaveContactClick=onSaveContact,
            onOpenFilesVaultClick=onOpenFilesVault,
            onOpenCamScannerClick=onOpenCamScanner,
            onOpenQuickMessageClick=onOpenQuickMessage,
            onShareLocationClick=onLocationClick,
            onRingtoneClick=onOpenRingtonePhone,
            onWhatsAppClick=onWhatsAppClick,
            onWhatsAppBusinessClick=onWhatsAppBusinessClick,
            onMessageClick=onMessageClick,
            ringtoneVersion=ringtoneRev,
            contactPhotoVersions=contactPhotoVersions,
            onOpenLocationShareRequest=onAddressShareRequest,
            onSnackbark=snackbarCoroutineScope
        )
    }
    }

}
